/*
 * Keeps one shared rolling history of total download speed and draws it as a smoothed curve over
 * labelled grid lines. updateSamples gathers active items from ConfigWriter, sums their progress
 * and speed into the static totals, appends one sample and then asks Main to refresh its stats.
 * Each view copies the history under its lock in onDraw, so drawing never reads a list being
 * changed. The y scale grows at once but holds a higher peak for several frames before shrinking.
 */
package com.dv.get.all;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dv.get.AppUtils;
import com.dv.get.Main;
import com.dv.get.Pref;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import java.util.ArrayList;

public class CustomGraph extends View {
	/**
	 * Guarded by its own monitor; after reset or updateSamples it holds exactly HISTORY_SIZE
	 * values, oldest first.
	 */
	private static ArrayList<Long> sampleHistory=new ArrayList<Long>();
	/**
	 * Items seen active since the batch began; cleared only once none of them is active, so
	 * finished items keep counting until the whole batch stops.
	 */
	private static ArrayList<DownloadItem> activeTasks=new ArrayList<DownloadItem>();
	private static int HISTORY_SIZE=60;
	public static long totalTransferred=0, totalSize=0;
	public static long currentSpeed=0;
	/**
	 * 16*1024+1 = 16385 is the smallest y scale, so an idle graph still shows grid lines.
	 */
	private static float peakSpeed=16*1024+1;
	/**
	 * Frames drawn since peakSpeed last changed; a lower peak is adopted only once this exceeds 6.
	 */
	private static int peakHoldCount=0;
	
	private static ArrayList<Long> copySamples(){
		synchronized(sampleHistory){
			return (ArrayList<Long>)sampleHistory.clone();
		}
	}
	
	public static void reset(){
		synchronized(sampleHistory){
			sampleHistory.clear();
			peakSpeed=16*1024+1;
			peakHoldCount=0;
	    	while(sampleHistory.size()<HISTORY_SIZE)sampleHistory.add(0, new Long(0));
		}
	}

	public static void updateSamples(){		
		for(DownloadItem task: ConfigWriter.getItems()){
			if(task.isActive() && activeTasks.indexOf(task)==-1)activeTasks.add(task);
		}

    	boolean hasAlive=false;
		for(DownloadItem task: activeTasks){
			if(task.isActive()){
				hasAlive=true;
				break;
			}
		}
		if(!hasAlive)activeTasks.clear();
		// Iterates over a clone because removing from the list being iterated would throw
		// ConcurrentModificationException.
		if(activeTasks.size()!=0)for(DownloadItem task: (ArrayList<DownloadItem>)activeTasks.clone()){
			if(ConfigWriter.indexOf(task)==-1)activeTasks.remove(task);
		}
		currentSpeed=0;
		totalSize=0;
		totalTransferred=0;
		for(DownloadItem task: activeTasks){
			// Only states 1, 2 and 3 with a nonzero size count toward the totals, and only state 1
			// adds to the speed.
			if(task.state!=1&&task.state!=3&&task.state!=2||task.size==0)continue;
			totalTransferred+=task.chunks.getDownloaded();
			totalSize+=task.size;
			if(task.state==1)currentSpeed+=task.speed;
		}
		synchronized(sampleHistory){
			sampleHistory.add(currentSpeed);
	    	while(sampleHistory.size()<HISTORY_SIZE)sampleHistory.add(0, new Long(0));
	    	while(sampleHistory.size()>HISTORY_SIZE)sampleHistory.remove(0);
		}
    	Main.updateStats();
	}
	
	private ArrayList<Long> samples=new ArrayList<Long>();
	private Paint paint=new Paint();
	private int shadowHeight=4;
	private int textSize=8;
	private int disabledColor=0,accentColor=0;
	
	public CustomGraph(Context context, AttributeSet attrs){
		super(context,attrs);
		shadowHeight=this.getResources().getDimensionPixelSize(R.dimen.shadow_height);
		textSize=this.getResources().getDimensionPixelSize(R.dimen.text_min);
		disabledColor=getResources().getColor(Pref.theme==0?R.color.light_disable:R.color.black_disable);
		accentColor=getResources().getColor(Pref.theme==0?R.color.light_accent:R.color.black_accent);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		samples=copySamples();
		if(samples.size()==0)return;
		
		float peak=16*1024+1;
		for(Long sample: samples)if(sample>peak)peak=sample;
		
		// A higher peak is taken at once; a lower one only after more than 6 frames. The counter
		// is then incremented, so it is 1 right after a change.
		if(peak>peakSpeed||peak<peakSpeed && peakHoldCount>6){
			peakSpeed=peak;
			peakHoldCount=0;
		}
		peakHoldCount++;
		
		// draw yAxis
		int step=1;
		// Doubles step from 1 until the line count is 4 to 6; for a peak of 16385, step 2048 gives
		// 9 lines and step 4096 gives ceil(4.0002) = 5.
		while(true){
			int lines=(int)Math.ceil(peakSpeed/step);
			if(lines>=4&&lines<=6)break;
			step*=2;
		}
		paint.setColor(disabledColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1);
		for(int i=0;i<peakSpeed;i+=step){
			int y=(int)valueToY(i,peakSpeed);
			paint.setAntiAlias(false);
			canvas.drawLine(0, y, getWidth(), y, paint);
			paint.setAntiAlias(true);
			canvas.drawText(AppUtils.formatSpeed(i),getPaddingLeft(),y-2,paint);
		}
		
		// draw graph curve
		/* 0 - current sample, 1 - next sample, -1 - previous sample */
		Path path=new Path();
		path.moveTo(indexToX(0),valueToY(samples.get(0),peakSpeed));
		for(int i=0;i<samples.size()-1;i++){
			float _0_y=valueToY(samples.get(i),peakSpeed);
			float _0_x=indexToX(i);
			float _1_y=valueToY(samples.get(clampIndex(i+1)),peakSpeed);
			float _1_x=indexToX(i+1);
			float _m1_x=indexToX(clampIndex(i-1));
			float _m1_y=valueToY(samples.get(clampIndex(i-1)),peakSpeed);
			float _2_x=indexToX(clampIndex(i+2));
			float _2_y=valueToY(samples.get(clampIndex(i+2)),peakSpeed);
			
			// Each segment's control points follow the direction between neighbouring samples,
			// scaled by 0.03; clampIndex repeats the end samples at both edges.
			float controlAk=0.03f;
			float control0_1_x=controlAk*(_1_x-_m1_x);
			float control0_1_y=controlAk*(_1_y-_m1_y);
			float controlm0_1_x=controlAk*(_2_x-_0_x);
			float controlm0_1_y=controlAk*(_2_y-_0_y);
			
			path.cubicTo(
					_0_x+control0_1_x,
					_0_y+control0_1_y,
					_1_x-controlm0_1_x,
					_1_y-controlm0_1_y,
					_1_x,
					_1_y);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(accentColor);
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		// The shadow is set only for the curve and cleared afterwards, so the next frame's grid
		// and text draw without it.
		paint.setShadowLayer(4, 2, 2, 0x81000000);
		canvas.drawPath(path,paint);
		paint.setShadowLayer(0f,0f,0f,0);
	}
	
	private float valueToY(float value,float max){
		// Maps 0 to just above the bottom padding and shadow, and max to one text height below the
		// top padding.
		return -(value/max)*(getHeight()-getPaddingTop()-getPaddingBottom()-textSize-shadowHeight)+getHeight()-getPaddingBottom()-shadowHeight;
	}
	
	private float indexToX(float index){
		// Spreads samples evenly across the padded width; with 60 samples, index 59 lands on the
		// right padding edge.
		return index/(samples.size()-1)*(getWidth()-getPaddingLeft()-getPaddingRight())+getPaddingLeft();
	}
	
	private int clampIndex(int index){
		if(index>samples.size()-1)return samples.size()-1;
		if(index<0)return 0;
		return index;
	}
}
