package com.zentetix.maro2107;

/**
 * A running track-info task (ItemInfoTask, AssetInfoTask or RemoteInfoTask);
 * AsyncTask.cancel(boolean) implements it.
 */
interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
