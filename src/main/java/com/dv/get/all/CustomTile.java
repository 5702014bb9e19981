/*
 * Quick Settings tile that shows whether Back.running is set. A tap while running clears
 * AppUtils.keepRunning, and otherwise starts the service. While listening, it refreshes on local
 * "tile-update" broadcasts and also once when listening starts and stops.
 */
package com.dv.get.all;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.dv.get.AppUtils;
import com.dv.get.Back;

@SuppressLint("NewApi")
public class CustomTile extends TileService {
	private BroadcastReceiver updateReceiver=new BroadcastReceiver (){
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Any failure to fetch or update the tile is ignored.
			try{
				Tile tile = CustomTile.this.getQsTile();
				tile.setState(Back.running?Tile.STATE_ACTIVE:Tile.STATE_INACTIVE);
				tile.updateTile();
			}
			catch (Throwable e){}
		}
	};
	
	@Override
	public void onStartListening() {
		super.onStartListening();
		// Refreshes before registering, so the tile is right even if no broadcast arrives.
		updateReceiver.onReceive(this.getApplicationContext(),new Intent());
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(updateReceiver,new IntentFilter("tile-update"));
	}
	
	@Override
	public void onStopListening() {
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(updateReceiver);
		updateReceiver.onReceive(this.getApplicationContext(),new Intent());
		super.onStopListening();
	}
	
	@Override
	public void onClick() {
		super.onClick();
		if(Back.running)AppUtils.keepRunning = false;
		else AppUtils.startService(getApplicationContext());
	}
}
