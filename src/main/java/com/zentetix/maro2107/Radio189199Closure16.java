package com.zentetix.maro2107;

final class Radio189199Closure16 implements TrackInfoListener {

    final Radio189199 owner;
    
    final AudioItem audioItem;
    
	Radio189199Closure16(Radio189199 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);

		Radio189199.access$4900(owner);

		owner.trackInfoTitle = audioItem.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio189199.access$4700(owner);
		
		owner.showingTrackInfo = true;
		Radio189199.access$5100(owner);
		owner.showDialog(2);
	}
}
