package com.zentetix.maro2107;

final class Radio189199Closure17 implements Runnable {

	final Radio189199 owner;
	
	final AudioItem audioItem;
	
	Radio189199Closure17(Radio189199 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
  	public final void run() {
  		owner.removeDialog(3);
		Radio189199.access$4900(owner);
		Radio189199.access$5100(owner);

		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Radio189199.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);  		
    }
}
