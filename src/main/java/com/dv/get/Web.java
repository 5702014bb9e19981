/*
 * Runs an in-app browser screen with four parts: an address field in the toolbar, a page area that
 * holds the current WebView, a drawer listing open windows and browser switches, and two bookmark
 * tabs shown whenever no page is open. Nearly all state is static, so the WebView clients,
 * listeners and adapters read and write currentUrl, currentWebView, windows and selected directly,
 * and onCreate must assign activity, inflater and the views before any of them run. Text flows
 * from the address field to navigate, then loadUrl, then the WebView, whose callbacks update
 * windows, the address hint, history bookmarks and sniffed downloads. While the screen is resumed,
 * a background task ticks every 100 ms to refresh the bookmark lists.
 */
package com.dv.get;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dv.get.download.AuthStore;
import com.dv.get.download.Bookmark;
import com.dv.get.download.BookmarkFiles;
import com.dv.get.download.BookmarkStore;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.Credentials;
import com.dv.get.download.DownloadItem;
import com.dv.get.download.DownloadThread;
import com.google.android.material.tabs.TabLayout;
import com.souca.idm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class Web extends AppCompatActivity implements View.OnClickListener 
{
	/**
	 * pageLayout holds only the WebView being shown. mainLayout wraps it and is hidden while the
	 * bookmark tabs are visible.
	 */
	private static RelativeLayout pageLayout,mainLayout;
	/**
	 * Non-null only in bottom-bar mode. clearSelection and resetScroll test it for null to tell
	 * the two layouts apart.
	 */
	static LinearLayout bottomBar;
	static AppCompatActivity activity;
	/**
	 * Set by toggleSelection when the first bookmark is selected, and cleared by
	 * onDestroyActionMode.
	 */
	static androidx.appcompat.view.ActionMode actionMode;
	static Animation bottomAnim; 
	static boolean bottomBarVisible;
	/**
	 * Written by every list, pager and drawer scroll listener. tickRefresh postpones list
	 * refreshes while it is false.
	 */
	static volatile boolean scrollIdle;
	/**
	 * Index (0 or 1) of the bookmark page shown. It is saved as WEB_FULL in onPause and read back
	 * in onCreate.
	 */
	static volatile int currentTab;
	/**
	 * Theme in force when the activity was created. onResume finishes the activity when Pref.theme
	 * no longer matches it.
	 */
	private int startTheme; 
	private RefreshTask refreshTask;
	
	/**
	 * The WebView attached to pageLayout, or null on the home view. Every client callback compares
	 * its view with this field and returns early for any other view, so windows in the background
	 * never touch the address bar, the progress strip or the download sniffer.
	 */
	private static WebView currentWebView;
	/**
	 * Last progress from 0 to 100 reported for the current view. onCreateOptionsMenu shows Stop
	 * below 100 and Reload at 100.
	 */
	private static int pageProgress;
	/**
	 * True when the edit_maxline resource is 3 or 5. It selects the bottom bar over action-mode
	 * menu items, and also removes home, settings and exit from the browser menu because the
	 * drawer footer carries them.
	 */
	private static volatile boolean bottomBarMode;
	/**
	 * An empty currentUrl means the home view, and many methods branch on its length. backUrl is
	 * the URL before the last load and goes to the editor as "Backup". pendingUrl is the link or
	 * image taken from a long press. authHost is the host of the login waiting in dialog 1.
	 */
	private static String currentUrl,backUrl,pendingUrl,authHost;
	/**
	 * Loop condition of RefreshTask. onResume sets it before the task starts and onPause clears
	 * it.
	 */
	private static volatile boolean refreshing;
	/**
	 * Both come from the starting intent. webMode 1 keeps the activity open when the last page
	 * closes, and updateHomeState sets it to 1. editMode is passed on to the editor with each
	 * download.
	 */
	private static int webMode,editMode;
	/**
	 * Counts the automatic replies with stored credentials. It is reset when a page finishes or
	 * when the user is asked.
	 */
	private static volatile int authAttempts;
	private static LayoutInflater inflater;
	
	/**
	 * Group open in the drawer list, or -1 when none is open. Only one group stays expanded at a
	 * time.
	 */
	private static volatile int expandedGroup;
    private static ExpandableWindowAdapter listAdapter; 
	/**
	 * The two drawer group headings. They are rebuilt in onCreate because the list is static.
	 */
	private static ArrayList<String> groupTitles=new ArrayList<String>(); 
	/**
	 * Open windows. Index 0 is a placeholder created in onCreate with an empty URL and no WebView.
	 * New pages are inserted at index 1, and the list is capped so it never grows past 17 entries.
	 */
	private static ArrayList<Bookmark> windows=new ArrayList<Bookmark>();
	/**
	 * Filled by each PageFragment's onCreateView at its own index, and emptied in onCreate so
	 * fragments of an earlier activity are not used.
	 */
	private static PageFragment[] pageFragments=new PageFragment[2];
	/**
	 * Bookmarks chosen in the lists, kept sorted by toggleSelection. loadNextSelected consumes the
	 * list from its front.
	 */
	static ArrayList<Bookmark> selected=new ArrayList<Bookmark>();
	/**
	 * Filled once by loadShareTargets. Each target carries a negative menu id: -1, -2 and so on.
	 */
	static ArrayList<ShareTarget> shareTargets=new ArrayList<ShareTarget>();
	/**
	 * Keyed by AppUtils.displayName of the bookmark URL, which is also the file name of the icon
	 * in the cache directory.
	 */
	static HashMap<String,Bitmap> iconCache=new HashMap<String,Bitmap>();
	/**
	 * Media downloads detected on the current page. The list is emptied at each page start, and
	 * while it is non-empty the auto menu item is visible.
	 */
	private static ArrayList<DownloadItem> sniffed=new ArrayList<DownloadItem>();
	// The hidden WebViews of loadNextSelected, which may still get an icon after their page
	// finished, so they are destroyed with the activity.
	private static ArrayList<WebView> hiddenViews=new ArrayList<WebView>();
	/**
	 * Sits in the toolbar's custom view. When unfocused it keeps empty text and shows the page
	 * title as its hint; when focused it holds the URL.
	 */
	private static AutoCompleteTextView addressEdit;
	
	/**
	 * The one dialog openDialog has on screen, or null.
	 */
	private static AlertDialog dialog;
	/**
	 * Bookmark that dialog type 2 edits. When it is null, the dialog creates a new bookmark from
	 * pendingUrl.
	 */
	private static Bookmark editingBookmark;
	/**
	 * The certificate error, login handler and certificate handler are held until the dialog's
	 * buttons answer them or cancelPending cancels them.
	 */
	private static SslError sslError;
	private static HttpAuthHandler authHandler;
	private static SslErrorHandler sslHandler;
	
	/**
	 * A strip Pref.progressWidth pixels wide and 1 pixel high, redrawn on each progress change and
	 * stretched over progressView.
	 */
	private static Bitmap progressBitmap; 
	private static Canvas progressCanvas; 
	private static ImageView progressView;
	private static Paint clearPaint,progressPaint;

	private ExpandableListView windowList;
	/**
	 * rightDrawer is null on wide layouts where the window list sits beside the page, and every
	 * drawer call checks it first.
	 */
	private static DrawerLayout drawerLayout;
	private static RelativeLayout rightDrawer;
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Pages 0 and 1 of the bookmark tabs. The pager and the tab strip are visible only while no
	 * page is open.
	 */
	private static ViewPager viewPager;
	private static TabLayout tabLayout;
	private static PagesAdapter tabsAdapter; 
	
	
	/**
	 * One bookmark page. Its index, taken from the arguments, selects tab 0 or 1, and the fragment
	 * registers itself in pageFragments so that refreshLists and tickRefresh can reach its
	 * adapter.
	 */
	public static final class PageFragment extends Fragment 
	{
		public WindowsAdapter adapter;
		public RecyclerView recycler;
		public LinearLayoutManager layoutManager;
		private int index;
		
		/**
		 * Stores the page number under the argument key that onCreate reads back.
		 */
		public static PageFragment newInstance(int number) 
		{
			PageFragment fragment=new PageFragment();
            Bundle args=new Bundle(); args.putInt("  |  ",number);
			fragment.setArguments(args);
            return fragment;
        }
        
		@Override
        public final void onCreate(Bundle state) 
		{
			super.onCreate(state);
			index=getArguments().getInt("  |  ",-1);
		}
		
		@Override
        public final View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
		{ 
			View view=inflater.inflate(R.layout.item_list,null);
			// The shadow view is shown only in the light theme (theme 0).
			view.findViewById(R.id.listshadow).setVisibility(Pref.theme==0?View.VISIBLE:View.GONE);
			
			recycler=(RecyclerView)view.findViewById(R.id.list);
			recycler.setHasFixedSize(true);
			
			adapter=new WindowsAdapter();
			adapter.owner=this;
			
			// Each page has its own layout manager, which refreshData uses to find the visible
			// rows.
			layoutManager=new LinearLayoutManager(activity);
			recycler.setLayoutManager(layoutManager);
			recycler.setAdapter(adapter);
			
			recycler.addOnScrollListener(new RecyclerView.OnScrollListener()
			{ 
				@Override
				public final void onScrollStateChanged(RecyclerView recyclerView,int newState) 
				{
					// The refresh tick waits for the list to be idle.
					scrollIdle=newState==RecyclerView.SCROLL_STATE_IDLE;
				}
			});
			
			// Registration happens only when the view is created, so the pageFragments entry stays
			// null until then. onPageSelected ignores pages that have not registered yet.
			pageFragments[index]=this; return view; 
		}
		
		@Override
	    public final void onResume() 
		{  
			super.onResume();
			// Re-applied on each resume so a changed list colour in the settings takes effect.
			recycler.setBackgroundColor(Pref.listBackground);
		}
    } 
	
	
	/**
	 * Supplies the two bookmark pages to the ViewPager. Their titles carry the bookmark counts.
	 */
	private final class PagesAdapter extends androidx.fragment.app.FragmentPagerAdapter  
	{
		public PagesAdapter(androidx.fragment.app.FragmentManager fm) 
		{
			super(fm);
		}
 
		@Override
		public final Fragment getItem(int position) 
		{
			return PageFragment.newInstance(position);
		}

		@Override
		public final CharSequence getPageTitle(int position) 
		{
			// Example: tab 1 holding 12 bookmarks is titled with its upper-cased label followed by
			// " (12)". The count is left out when it is zero.
			int size=BookmarkStore.list(position).size();
			return ( AppUtils.getString(position==0?R.string.s156:R.string.s157).toUpperCase()+(size!=0?(" ("+size+")"):"") );
        }
		
		@Override
		public final int getCount() 
		{
			return 2;
		}
    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set first, so every AppUtils call that follows has a context.
		if(AppUtils.appContext==null) AppUtils.appContext=getApplicationContext();
		
		Pref.load();
		// Recorded for the comparison in onResume.
		startTheme=Pref.theme;
		setTheme(Pref.theme==0?R.style.ThemeLight:R.style.ThemeBlack);
		
		// If the base class or the layout throws, the activity finishes and returns before any
		// static view field is replaced.
		try{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);}
		catch(Throwable e){finish();return;}
		
		// Only on API 19 the layout is drawn under the status bar. The two decor views then get a
		// minimum height equal to the status bar height, keeping the content below it. Any failure
		// here is ignored.
		if(Build.VERSION.SDK_INT==19)
		try{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	    int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
	    
	    View view=findViewById(R.id.brow_decor); 
	    if(view!=null&&resourceId>0) view.setMinimumHeight(getResources().getDimensionPixelSize(resourceId));
	    
	    view=findViewById(R.id.brow_drawer_decor);
		if(view!=null)
		{
		view.setBackgroundColor(getResources().getColor(Pref.theme==0?R.color.light_main:R.color.black_main));
	    if(resourceId>0) view.setMinimumHeight(getResources().getDimensionPixelSize(resourceId));}
		} catch (Throwable e0) {}
		
		if(!AppUtils.isReady(getApplicationContext())) Pref.reset();

		// Static helpers such as openDialog, createWebView, invalidateMenu and loadNextSelected
		// use this field.
		activity=this; 
		AppUtils.attachActivity(this);      
		
		inflater=getLayoutInflater();
		
		int edit_maxline=getResources().getInteger(R.integer.edit_maxline);
		// The same resource also picks the wide layout: the value 4 is tested below.
		bottomBarMode=edit_maxline==3||edit_maxline==5;
		
		// The fragments re-register from onCreateView. Until then tickRefresh and refreshLists
		// skip the missing page.
		pageFragments[0]=null;
		pageFragments[1]=null;
		
		SharedPreferences prefs=AppUtils.prefs();
		// Restores the tab and drawer group saved in onPause.
		currentTab=prefs.getInt("WEB_FULL",0);
		expandedGroup=prefs.getInt("WEB_CATS",0);
		
		Toolbar toolbar=(Toolbar)findViewById(R.id.brow_toolbar); 
		toolbar.setPopupTheme(Pref.theme==0?R.style.OverlayLight:R.style.OverlayBlack); 
		
		try{setSupportActionBar(toolbar);}
		catch(Throwable e){finish();return;}
		
		// The address layout replaces the title and is stretched to the full toolbar width.
		ActionBar bar=getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
	    bar.setCustomView(R.layout.item_address); 
	    bar.setTitle(""); 
		View view=bar.getCustomView();
		ViewGroup.LayoutParams layoutParams=view.getLayoutParams();
		layoutParams.width=ViewGroup.LayoutParams.MATCH_PARENT; 
		view.setLayoutParams(layoutParams);
		
	    mainLayout=(RelativeLayout)findViewById(R.id.brow_main); 
	    pageLayout=(RelativeLayout)findViewById(R.id.brow_page);
		
		groupTitles.clear();
		groupTitles.add(AppUtils.getString(R.string.s159));
		groupTitles.add(AppUtils.getString(R.string.s121));
		
		// windows survives a recreated activity, so the placeholder is added only when the list is
		// empty. onDestroy empties it.
		if(windows.size()==0)
			windows.add( new Bookmark().init("",AppUtils.getString(R.string.s160)) );

		pageProgress=0;
		backUrl="";
		currentUrl="";
		// Downloads sniffed on a page of an earlier activity are released.
		clearSniffed();

		clearPaint=new Paint();
		progressPaint=new Paint();
		
		clearPaint.setColor(Color.TRANSPARENT);
		progressPaint.setColor(Pref.progressColor);
		
		// If the bitmap or the view cannot be made, progressView is null and onProgressChanged
		// only records the value.
		try{ 
		progressBitmap=Bitmap.createBitmap(Pref.progressWidth,1,Bitmap.Config.ARGB_8888);
		progressCanvas=new Canvas(progressBitmap);
		progressView=(ImageView)findViewById(R.id.brow_progress);
		progressView.setScaleType(ImageView.ScaleType.FIT_XY);}        catch(Throwable ex0){progressView=null;}						
        
		bottomBar=null;
		if(bottomBarMode){
		bottomBar=(LinearLayout)findViewById(R.id.brow_bottom);
		bottomBar.findViewById(R.id.contex_remove).setOnClickListener(this);
		bottomBar.findViewById(R.id.contex_anew).setOnClickListener(this);
		bottomBar.findViewById(R.id.contex_edit).setOnClickListener(this);
		bottomBar.findViewById(R.id.contex_down).setOnClickListener(this);
		bottomBar.findViewById(R.id.contex_up).setOnClickListener(this);
		
		AppUtils.tintIconLight((ImageView)bottomBar.findViewById(R.id.contex_remove_icon));
		AppUtils.tintIconLight((ImageView)bottomBar.findViewById(R.id.contex_anew_icon));
		AppUtils.tintIconLight((ImageView)bottomBar.findViewById(R.id.contex_edit_icon));
		AppUtils.tintIconLight((ImageView)bottomBar.findViewById(R.id.contex_down_icon));
		AppUtils.tintIconLight((ImageView)bottomBar.findViewById(R.id.contex_up_icon));

        // Played by onCreateActionMode each time the bar appears.
        bottomAnim=AnimationUtils.loadAnimation(activity,R.anim.bottom);
        bottomBar.setAnimation(bottomAnim);
        bottomBarVisible=false;
		}
        
		addressEdit=(AutoCompleteTextView)view.findViewById(R.id.linkEdit);		
		setupAddressAdapter();
		
		// A picked suggestion is a host name from BookmarkStore.hostNames. The bookmark found for
		// it is loaded, and any failure of that lookup is swallowed, leaving the page unchanged.
		addressEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
		    @Override public final void onItemClick(AdapterView<?> parent,View v,int pos,long id) 
			{
				try{ loadUrl(BookmarkStore.byUrl((String)parent.getItemAtPosition(pos)).url); }catch(Throwable e){}
		    }
		} );
		
		addressEdit.setOnKeyListener(new View.OnKeyListener() {  
		    @Override public final boolean onKey(View v,int keyCode,KeyEvent event) 
			{
		        // Consuming the Enter key-down keeps the key from reaching the field's own
		        // handling.
		        if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER) { navigate(addressEdit.getText().toString().trim()); return true; }
		        return false;
		    }
		} );
		
		addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
		    // Focus decides whether the field shows the URL for editing or the page title as a
		    // hint.
		    @Override public final void onFocusChange(View v,boolean hasFocus) {   onAddressFocusChanged(hasFocus);  }
		} );
		
		drawerLayout=(DrawerLayout)findViewById(R.id.brow_drawer);
	    rightDrawer=(RelativeLayout)findViewById(R.id.brow_drawer_right);
		windowList=(ExpandableListView)findViewById(R.id.brow_drawer_list);
		LinearLayout footer=(LinearLayout)rightDrawer.findViewById(R.id.brow_drawer_footer);
		
		// On wide layouts the window list is shown beside the page instead of in a drawer
		if(!Pref.sideDrawer&&edit_maxline==4){
		 View decor=findViewById(R.id.brow_drawer_decor);
		 rightDrawer.removeView(decor);
		 rightDrawer.removeView(windowList);
		 rightDrawer.setVisibility(View.GONE);
		 drawerLayout.removeView(rightDrawer);
		 rightDrawer=null;
		 LinearLayout linearLayout=(LinearLayout)findViewById(R.id.brow_right);
		 linearLayout.addView(decor);
		 linearLayout.addView(windowList);
		 linearLayout.setVisibility(View.VISIBLE); }
		
		if(rightDrawer!=null){		
		// The toggle exists only in drawer mode, and its listener feeds scrollIdle too.
		drawerToggle=new androidx.appcompat.app.ActionBarDrawerToggle(this,drawerLayout,R.string.app_main,R.string.app_main)  
		{ 
			@Override
			public final void onDrawerStateChanged(int newState) 
		    { 
			  	scrollIdle=newState==DrawerLayout.STATE_IDLE; 
				// Clears the bookmark selection whenever the drawer starts settling while it is
				// not open.
				if(newState==DrawerLayout.STATE_SETTLING&&!(rightDrawer!=null&&drawerLayout.isDrawerOpen(rightDrawer))) clearSelection();
		    } 
		}; 

		bar.setDisplayHomeAsUpEnabled(true); 
		drawerLayout.setDrawerListener(drawerToggle); }
		
		// The footer buttons are used only in bottom-bar drawer mode. Otherwise the footer is
		// hidden, because the options menu keeps home, settings and exit in that case.
		if(bottomBarMode&&rightDrawer!=null){
		  AppUtils.tintIcon((ImageView)footer.findViewById(R.id.footer_exit_icon));
		  AppUtils.tintIcon((ImageView)footer.findViewById(R.id.footer_pref_icon));
		  AppUtils.tintIcon((ImageView)footer.findViewById(R.id.footer_home_icon));
		  
		  RelativeLayout exit=(RelativeLayout)footer.findViewById(R.id.footer_exit);
		  RelativeLayout pref=(RelativeLayout)footer.findViewById(R.id.footer_pref);
		  RelativeLayout home=(RelativeLayout)footer.findViewById(R.id.footer_home);
		  
		  exit.setOnClickListener(this);
		  pref.setOnClickListener(this);
		  home.setOnClickListener(this);

		  // Removing both buttons and re-adding settings, then exit, puts them last in that order.
		  if(Pref.swapFooter)
		  {
		  LinearLayout layout=(LinearLayout)footer.findViewById(R.id.footer_layout);
		  layout.removeView(exit);
		  layout.removeView(pref);
		  layout.addView(pref);
		  layout.addView(exit);
		  }
		}
		else footer.setVisibility(View.GONE);

		new Bookmark();		
		listAdapter=new ExpandableWindowAdapter(); 
		// The pager adapter is created after pageFragments is emptied, so each page registers
		// afresh.
		tabsAdapter=new PagesAdapter(getSupportFragmentManager());
	
		viewPager=(ViewPager)findViewById(R.id.brow_viewpager); 	   
        viewPager.setAdapter(tabsAdapter);   
	    viewPager.setCurrentItem(currentTab);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{ 
			@Override
		    public final void onPageSelected(int position) 
		    { 
			  // A page whose fragment has not registered keeps the previous currentTab. Switching
			  // pages drops the selection, because selected belongs to one tab.
			  if(pageFragments[position]==null) return;
			  currentTab=position;
			  clearSelection(); 
		    } 
		  
			@Override
			public final void onPageScrollStateChanged(int state) 
		    { 
		       scrollIdle=(state==ViewPager.SCROLL_STATE_IDLE);
		    } 
		  
			@Override
		    public final void onPageScrolled(int position,float offset,int offsetPixels)
		    {
		    } 
		} ); 
		
		tabLayout=(TabLayout)findViewById(R.id.brow_tablayout); 
		tabLayout.setupWithViewPager(viewPager);
				
		windowList.setAdapter(listAdapter);
		windowList.setDividerHeight(0);  
		
		// Clicking a window row brings that window to the page area.
		windowList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        { 
			@Override
    		public final boolean onChildClick(ExpandableListView parent,View v,int groupPosition,int childPosition,long id)
			{
			// Only group 0 children are windows. Returning false leaves the default click handling
			// in place.
			if(groupPosition!=0||windows.size()==0||childPosition>=windows.size()) return false; 

		    // The view shown so far is detached, stopped and paused before the switch. Its
		    // Bookmark keeps it for later.
		    pageLayout.removeAllViews(); 
			if(currentWebView!=null) try{ currentWebView.stopLoading();currentWebView.onPause(); }catch(Throwable etw){}

			Bookmark window=windows.get(childPosition); 
		  
		  	currentUrl=window.url.substring(0);
			currentWebView=window.webView; 
			onWindowShown(window);
		  
		  	// A window whose WebView is not attached is put back and resumed, with backUrl reset
		  	// to its URL. A window without a WebView reloads its URL, or shows home when the URL
		  	// is empty. Example: the placeholder at index 0 has an empty URL, so clicking it shows
		  	// the bookmark tabs.
		  	if(currentWebView!=null&&pageLayout.indexOfChild(currentWebView)==-1)
		    {
				backUrl=currentUrl.substring(0); 
				
				// If attaching throws, the activity finishes.
				try{ pageLayout.addView(currentWebView); }catch(Throwable etw){ finish(); return false;}    
				
				currentWebView.requestFocus();currentWebView.onResume();
		  	    updateHomeState();
				
		     	WebHistoryItem item=currentWebView.copyBackForwardList().getCurrentItem();
				if(item!=null) try{
				addressEdit.setText("");
				addressEdit.setHint(titleOf(item));
				}catch(Throwable e){}
		    }
			else if(currentUrl.length()!=0) loadUrl(currentUrl);  else updateHomeState();

			notifyListChanged();
			
			// The drawer closes 100 ms later.
			closeDrawerDelayed(100); return false;
		    }
		});
		
		if(expandedGroup!=-1) windowList.expandGroup(expandedGroup);
		
		windowList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        { 	
			@Override
			public final void onGroupExpand(int groupPosition) 
		    {
		        // Collapsing the previous group keeps only one group open.
		        if(expandedGroup!=-1&&expandedGroup!=groupPosition) windowList.collapseGroup(expandedGroup);
		        expandedGroup=groupPosition;
		    }
		});

        windowList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        { 	
			@Override
			public final void onGroupCollapse(int groupPosition) 
		    {
		        expandedGroup=-1;
		    }
		});

		windowList.setOnScrollListener(new AbsListView.OnScrollListener() { 

				@Override
				public final void onScrollStateChanged(AbsListView v,int scrollState) 
			    { 
		           scrollIdle=(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE);  
				} 
				
				@Override
				public final void onScroll(AbsListView v,int firstVisibleItem,int visibleItemCount,int totalItemCount) 
			    { 
				}
		} );
		
		findViewById(R.id.brow_shadow).setVisibility(Pref.theme==0?View.VISIBLE:View.GONE);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Opening the icon database on a private directory lets the WebViews report favicons.
		// onDestroy closes it again.
		try{ WebIconDatabase.getInstance().open(getDir("icons",MODE_PRIVATE).getPath()); }catch(Throwable iconEx){}
		
		// After recreation, the saved URLs and modes are restored and the saved page is loaded.
		// The intent is not processed again.
		if(savedInstanceState!=null)
		{
		currentUrl=savedInstanceState.getString("mUrl");
		backUrl=savedInstanceState.getString("bUrl");
		webMode=savedInstanceState.getInt("ModeWeb");
		editMode=savedInstanceState.getInt("ModeEdit");
		
		navigate(currentUrl); 
		return; 
		}

		onNewIntent(getIntent());   
	}
	
	
	@Override
    protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    
		// Both modes default to 0 when the extras are missing.
		webMode=0; 
		try{ webMode=intent.getIntExtra("ModeWeb",0); }catch(Throwable e){  }
		
		editMode=0; 
		try{ editMode=intent.getIntExtra("ModeEdit",0); }catch(Throwable e){  }
		
		String url=null; 
		// The URL comes from the intent data, or else from shared text.
		try{ url=intent.getDataString(); if(url==null) url=intent.getStringExtra(Intent.EXTRA_TEXT); }catch(Throwable e){  } 

		String shownUrl=currentUrl.substring(0);
		
		// An incoming URL other than the shown one detaches the current WebView, so the next load
		// creates a fresh one.
		if(url!=null){ 
			currentUrl=AppUtils.normalizeUrl(url.trim()); 
			if(shownUrl.compareTo(currentUrl)!=0){
			pageLayout.removeAllViews(); 
			currentWebView=null; }
		}
		
		// A load starts when nothing was shown or the URL changed. An intent without a URL while a
		// page is shown reloads nothing. With nothing shown and no URL, navigate("") shows the
		// home view.
		if(shownUrl.length()==0||shownUrl.compareTo(currentUrl)!=0) navigate(currentUrl); 
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// These keys are read back in onCreate.
		super.onSaveInstanceState(outState);  outState.putString("mUrl",currentUrl);  outState.putString("bUrl",backUrl);
		outState.putInt("ModeWeb",webMode);  outState.putInt("ModeEdit",editMode);
	}


	@Override
	protected void onDestroy() 
	{ 
		// mainLayout is null when onCreate returned early.
		if(mainLayout!=null){
		mainLayout.setVisibility(View.GONE);
		pageLayout.removeAllViews();
		currentWebView=null;    }

		// Emptying windows makes the next activity start with a fresh placeholder.
		windows.clear();
		for(WebView hidden:hiddenViews) hidden.destroy(); hiddenViews.clear();
		try{ WebIconDatabase.getInstance().close(); }catch(Throwable etr){}
		try{ super.onDestroy(); }catch(Throwable etr){}
	}  

	
	@Override
    protected void onResume() 
	{
		// If the base class throws, the activity finishes without starting the refresh task.
		try{ super.onResume(); }catch(Throwable e){ finish(); return; }

		if(!AppUtils.isReady(getApplicationContext())) Pref.reset();
			
		// A theme change made in the settings finishes the activity, without a transition
		// animation.
		if(startTheme!=Pref.theme)
	    {
			Intent intent=getIntent();
			overridePendingTransition(0,0);   
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			finish(); return;
	    }
		
		// scrollIdle starts true so the first tick refreshes at once. refreshing is set before the
		// task starts because its loop tests it.
		scrollIdle=true;
		refreshing=true;      
		clearSelection(); 
	    notifyListChanged();

		if(currentWebView!=null){ currentWebView.requestFocus();currentWebView.onResume(); }
		
		try{
		refreshTask=new RefreshTask();
		// The thread pool keeps this endless loop off the serial executor that other AsyncTasks
		// share.
		refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[]{null,null});
		}catch(Throwable e){ refreshTask=null; finish(); }
    }
	
	
	@Override
	protected void onPause() 
	{
		// Stops the page so it does not keep loading while the screen is hidden.
		if(currentWebView!=null) try{ currentWebView.stopLoading();currentWebView.onPause(); }catch(Throwable etw){}

		// commit writes synchronously, so the saved tab and group are stored before the pause
		// ends.
		AppUtils.editor().putInt("WEB_FULL",currentTab).putInt("WEB_CATS",expandedGroup).commit();
		
		// Cancelling the task and clearing refreshing both end the tick loop.
		dismissDialog(); if(refreshTask!=null) refreshTask.cancel(true);
		refreshing=false;

		BookmarkFiles.save();
		
		try{ super.onPause(); }catch(Throwable e){}
	}
	
	
	/**
	 * Handles the bottom-bar buttons, which mirror the action-mode items, and the drawer footer.
	 * Every case ends by refreshing the current list.
	 */
	@Override 
	public void onClick(View view)
	{
		switch(view.getId())
		{
          case R.id.contex_anew:   loadNextSelected(); break; 
          case R.id.contex_down:   BookmarkStore.moveDown(currentTab,selected,false); break;
		  // Only the first selected bookmark is edited. The selection ends either way.
		  case R.id.contex_edit:   if(selected.size()!=0) editBookmark(2,selected.get(0)); clearSelection(); break;   
		  case R.id.contex_remove: BookmarkStore.removeAll(selected); clearSelection();AppUtils.toast(R.string.s075); break;
          case R.id.contex_up:     BookmarkStore.moveUp(currentTab,selected,false); break;  
  
          // Finishing 50 ms later lets the click complete first.
          case R.id.footer_exit:  new Handler().postDelayed(new Runnable() { @Override public final void run() { finish(); }}, 50L); break;
		  // The drawer closes half a second later, after the new screen has started.
		  case R.id.footer_home:  AppUtils.startActivity(new Intent(AppUtils.appContext,Main.class)); closeDrawerDelayed(500); break;
          case R.id.footer_pref:  AppUtils.startActivity(new Intent(AppUtils.appContext,Pref.class)); closeDrawerDelayed(500); break;

		  default: break;
        }
        
		refreshLists();
    }
	
	
	@Override
	public void onBackPressed() 
	{
		// Back is handled in this order: selection, open drawer, page history, the current page,
		// then the default. Example: a page opened from another app (webMode 0) with windows
		// holding only the placeholder and that page finishes the activity. With three or more
		// windows, or with webMode 1, only that window closes.
		if(selected.size()!=0) {  clearSelection(); refreshLists(); return; }
		
		if(rightDrawer!=null&&drawerLayout.isDrawerOpen(rightDrawer)) { drawerLayout.closeDrawer(rightDrawer); return; }
		
		if(currentWebView!=null&&currentWebView.canGoBack()) { goBack(); return; }
		
		if(currentUrl.length()!=0) { if(webMode!=1&&windows.size()<3) finish(); else closeCurrentTab(); return; }
		
		try{ super.onBackPressed(); }catch(Throwable e){}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event) 
	{
        // Only in drawer mode does the menu key toggle the drawer. Otherwise the key goes to the
        // base class.
        if(rightDrawer!=null&&keyCode==KeyEvent.KEYCODE_MENU)
        {
            if (drawerLayout.isDrawerOpen(rightDrawer)) drawerLayout.closeDrawer(rightDrawer);
            else drawerLayout.openDrawer(rightDrawer);
            return true;
        }
		return super.onKeyDown(keyCode,event);
    }

	
	@Override
    public boolean onKeyLongPress(int keyCode,KeyEvent event) 
	{
        // A long press on back leaves the browser at once, skipping page history.
        if(keyCode==KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyLongPress(keyCode,event);
    }
	
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) 
	{
        super.onPostCreate(savedInstanceState); 
        // Syncs the toggle's icon with the drawer state restored by the framework.
        if(drawerLayout!=null&&drawerToggle!=null) try{ drawerToggle.syncState(); }catch(Throwable e){}
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
        super.onConfigurationChanged(newConfig);
        if(drawerLayout!=null&&drawerToggle!=null) try{ drawerToggle.onConfigurationChanged(newConfig); }catch(Throwable e){}
    }
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		try	{
		
		// The home view uses the browser menu and a page uses the webpage menu.
		if(currentUrl.length()==0) 
		{ 
			getMenuInflater().inflate(R.menu.browser,menu);
			
			if(bottomBarMode){
			menu.removeItem(R.id.menu_home);
			menu.removeItem(R.id.menu_pref);
			menu.removeItem(R.id.menu_exit);}
		}
		else { 
			getMenuInflater().inflate(R.menu.webpage,menu);
			// Stop is removed once the page has loaded, and Reload (menu_anew) is removed while it
			// is still loading.
			menu.removeItem(pageProgress==100?R.id.menu_stop:R.id.menu_anew);
			menu.findItem(R.id.menu_auto).setVisible(sniffed.size()!=0);
		} 
			
		AppUtils.styleMenu(menu); 
		
		if(menu.findItem(R.id.menu_over)!=null&&menu.findItem(R.id.menu_over).getSubMenu()!=null)
		{
			AppUtils.styleSubMenu(menu.findItem(R.id.menu_over).getSubMenu());
			
			// The share submenu sits inside the overflow submenu of the webpage menu. Its items
			// are added 550 ms later, once loadShareTargets has listed the apps. The list is built
			// only once, while each new menu gets its own items.
			final SubMenu sub=menu.findItem(R.id.menu_over).getSubMenu().findItem(R.id.menu_share).getSubMenu();
				
			new Handler().postDelayed(new Runnable() { @Override public final void run() {	
				loadShareTargets();
				for(ShareTarget shareTarget:shareTargets) 
					sub.add(0,shareTarget.menuId,0,shareTarget.label).setIcon(shareTarget.icon);	 
			}}, 550L); 
		}
		
	    return true;
		}catch(Throwable e){ return false; }
    }

	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId=item.getItemId();
		// Pressing the home button while the drawer is closed first expands the windows group, so
		// the drawer opens on the window list.
		if(itemId==android.R.id.home) { if(rightDrawer!=null&&!drawerLayout.isDrawerOpen(rightDrawer)) windowList.expandGroup(0); }
		
		if(rightDrawer!=null&&drawerToggle.onOptionsItemSelected(item)) return true;
		if(rightDrawer!=null&&drawerLayout.isDrawerOpen(rightDrawer)) drawerLayout.closeDrawer(rightDrawer);
		
		// Negative ids belong to the share targets added to the share submenu
		if(itemId<0) 
		{ 
			// Reverses the ids given by loadShareTargets: -1 maps to index 0, -2 to index 1.
			int target=-itemId-1; 
			// The shared text is the current page URL, sent to that one activity. If it cannot
			// start, an error toast is shown.
			if(currentUrl.length()!=0) try{ activity.startActivity(new Intent(Intent.ACTION_SEND).setType("*/*").setClassName(shareTargets.get(target).packageName,shareTargets.get(target).activityName).putExtra(Intent.EXTRA_TEXT,currentUrl)); }catch(Throwable e){ AppUtils.errorToast(R.string.s063); }
			return false;
		}
	
		switch(itemId)
		{
          // Reload goes through navigate, so an empty address field reloads the current history
          // entry.
          case R.id.menu_anew:   navigate(addressEdit.getText().toString().trim()); break;
		  
		  case R.id.menu_auto:   if(sniffed.size()!=0) {
		                         // Picks the sniffed item with the largest size; on a tie the
		                         // earlier item wins. Its URL, name, page and cookies go to the
		                         // editor.
		                         DownloadItem biggest=sniffed.get(0); for(int j=1;j<sniffed.size();j++) if(sniffed.get(j).size>biggest.size) biggest=sniffed.get(j); 
					             Intent intent=new Intent(AppUtils.appContext,AEditor.class);
					             intent.putExtra(Intent.EXTRA_TEXT,biggest.url);
					             intent.putExtra("com.android.extra.filename",biggest.fileName);
					             intent.putExtra("Backup",biggest.backupUrl);
								 intent.putExtra("Cookie",biggest.cookie);
					             AppUtils.startActivity(intent); }
		                         break;
		  
          // Same rule as the back key: page history first, then for a page the activity was started
          // for, with at most one page window, the activity finishes.
          case R.id.menu_back:   if(webMode!=1&&windows.size()<3&&!(currentWebView!=null&&currentWebView.canGoBack())) finish(); else goBack(); break;
		  case R.id.menu_book:   addBookmark(0); AppUtils.toast(R.string.s073); break;
          case R.id.menu_close:  closeCurrentTab(); break;
		  case R.id.menu_exit:   new Handler().postDelayed(new Runnable() { @Override public final void run() { finish(); }}, 50L); break; 
		  
  	      case R.id.menu_forward: {
		                         // The forward entry is the one after the current index.
		                         // currentUrl and the hint are updated before going forward,
		                         // because onPageFinished rewrites only the hint.
		                         WebHistoryItem forwardItem=currentWebView==null?null:currentWebView.copyBackForwardList().getItemAtIndex(currentWebView.copyBackForwardList().getCurrentIndex()+1);
		                         if(forwardItem!=null) try{
		                         currentUrl=forwardItem.getUrl();
								 addressEdit.setText("");addressEdit.setHint(titleOf(forwardItem)); currentWebView.goForward();currentWebView.requestFocus();
		                         }catch(Throwable e){}
		                         break; }
		  
		  case R.id.menu_home:   AppUtils.startActivity(new Intent(AppUtils.appContext,Main.class)); break;
		  case R.id.menu_open:   if(currentUrl.length()!=0) AppUtils.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(currentUrl)));  break;
		  case R.id.menu_pref:   AppUtils.startActivity(new Intent(AppUtils.appContext,Pref.class)); break;
	      case R.id.menu_stop:   if(currentWebView!=null) currentWebView.stopLoading(); break;
		  default: break;
		} 
		// Every id except the share targets also reaches the base class.
		return super.onOptionsItemSelected(item);
    }
	
	
	private static void setupAddressAdapter()
	{  addressEdit.setAdapter( new ArrayAdapter<String>(activity,R.layout.item_host,R.id.dropdown_text,BookmarkStore.hostNames()) );
	}
	
    
	public static void closeActivity() { if(activity!=null&&!activity.isFinishing()) activity.finish(); }
	
	
	static synchronized void refreshLists()
	{
		// Only the visible tab is refreshed; the other one catches up on the next tick.
		if(pageFragments[currentTab]!=null)
		pageFragments[currentTab].adapter.refreshData();
	}
	
	
	private static synchronized void notifyListChanged()
	{
	if(listAdapter!=null)
	listAdapter.notifyDataSetChanged();
	}
	
	
	private static void closeDrawerDelayed(int interval)
	{
		// Does nothing without a drawer. The check runs again when the delayed task fires, in case
		// the drawer was removed in the meantime.
		if(rightDrawer==null) return;
		
		new Handler().postDelayed(new Runnable() { 
              @Override public final void run() { if(drawerLayout!=null&&rightDrawer!=null) 
					      drawerLayout.closeDrawer(rightDrawer); }}, interval);
	}
	
	
	static void updateSelectionTitle() 
	{
		// Example: 3 of 20 bookmarks selected gives the title "3/20".
		if(actionMode!=null) actionMode.setTitle(selected.size()+"/"+BookmarkStore.list(currentTab).size()); 
	}
	
	
	static void clearSelection()
	{
	 	selected.clear();
		// Hides the bottom bar and ends the action mode. The action mode's onDestroyActionMode
		// then calls back into this method, which is harmless because actionMode is already null
		// by then.
		if(bottomBar!=null) bottomBar.setVisibility(View.GONE);
		if(actionMode!=null) actionMode.finish();
	}
	
	
	private static void dismissDialog() 
	{
		// Dismiss errors, such as an activity already gone, are ignored. The field is cleared
		// either way.
		if(dialog!=null) try{ dialog.dismiss(); }catch(Throwable e){}  
		dialog=null;
	}
	
	
	// A new login or certificate dialog closes the open dialog and cancels the requests still
	// waiting for an answer, which would otherwise never get one.
	private static void cancelPending() 
	{
		// Cancelling makes the pending request fail instead of staying open.
		if(authHandler!=null) authHandler.cancel(); 
		if(sslHandler!=null) sslHandler.cancel(); 
		authHandler=null; sslHandler=null; dismissDialog();
	}
	
	
	static void editBookmark(int mode,Bookmark book)
	{
		editingBookmark=book; 
		openDialog(mode); 
	}
	
	
	/**
	 * Builds one dialog from the shared layout by type: 1 asks for a login, 2 adds or edits a
	 * bookmark, 3 offers actions for a pressed link, and 4 reports a certificate error. Types 2
	 * and 3 return without showing anything when they have no bookmark or URL to work on.
	 */
	private static void openDialog(final int type) 
	{ if(activity==null||activity.isFinishing()) return;
	
		String link;
		View view=inflater.inflate(R.layout.activity_dialog,null);
		TextView title=(TextView)view.findViewById(R.id.dialog_title);   
		final Button 
		 cancel=(Button)view.findViewById(R.id.dialog_canc),
		 okay=(Button)view.findViewById(R.id.dialog_okay); 
		AppUtils.setButtonText(cancel,R.string.s017);
		AppUtils.setButtonText(okay,R.string.s016);			
		AppUtils.setButtonEnabled(cancel,true); 
		final EditText 
		 edit1=(EditText)view.findViewById(R.id.dialog_edit1),
		 edit2=(EditText)view.findViewById(R.id.dialog_edit2);
		
		// For a login or a bookmark, OK is enabled only while both trimmed fields are non-empty.
		// Each watcher checks its own text and the other field, so typing in either field updates
		// the button.
		if(type==1||type==2){  
			  edit1.setOnKeyListener(new AppUtils.KeyListenerHelper());
			  edit2.setOnKeyListener(new AppUtils.KeyListenerHelper());
			  
			  edit1.setVisibility(View.VISIBLE);
		      edit2.setVisibility(View.VISIBLE);
			  edit1.addTextChangedListener(new TextWatcher() { @Override public final void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			    @Override public final void onTextChanged(CharSequence s,int start,int before,int count) {}
			    @Override public final void afterTextChanged(Editable s) { AppUtils.setButtonEnabled(okay,s.toString().trim().length()!=0&&edit2.getText().toString().trim().length()!=0); }});
		      edit2.addTextChangedListener(new TextWatcher() { @Override public final void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			    @Override public final void onTextChanged(CharSequence s,int start,int before,int count) {}
			    @Override public final void afterTextChanged(Editable s) { AppUtils.setButtonEnabled(okay,s.toString().trim().length()!=0&&edit1.getText().toString().trim().length()!=0); }});
			  AppUtils.setButtonEnabled(okay,false);
		}
		else AppUtils.setButtonEnabled(okay,true);
		
		switch(type)
		{ 
				  case  1:  title.setText(R.string.s705);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,22.0F);
                            edit1.setHint(R.string.s706);
			                edit2.setHint(R.string.s707);
				  
                            cancel.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog();  
                                              // Cancel stops the page load and drops the handler
                                              // without answering it.
                                              if(currentWebView!=null) currentWebView.stopLoading();
								              authHandler=null; authHost=null; 
				                              }});  
		  
			                okay.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog(); 
								              String name=edit1.getText().toString().trim(); String pass=edit2.getText().toString().trim();
								              // Stored credentials let onReceivedHttpAuthRequest
								              // answer this host on its own next time.
								              AuthStore.store(authHost,name,pass);
					                          if(authHandler!=null) authHandler.proceed(name,pass); 
								              authHandler=null; authHost=null; 
						                      }}); 
		                    break;
				  
				  case  2:  if(editingBookmark==null&&pendingUrl==null) return;
					        title.setText(R.string.s000);
					        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,22.0F);
					        // The OK label differs between editing and adding. A new bookmark
					        // takes its title from the file name of pendingUrl.
					        AppUtils.setButtonText(okay,editingBookmark!=null?R.string.s013:R.string.s012);
                            edit1.setText(editingBookmark!=null?editingBookmark.title:AppUtils.fileName(pendingUrl));
					        edit2.setText(editingBookmark!=null?editingBookmark.url:pendingUrl);
                            edit1.setSelection(edit1.length());
					        edit2.setSelection(edit2.length());
					  
				            cancel.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog();  }});  
		  
			                okay.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog();
						      String title=edit1.getText().toString().trim(); String url=edit2.getText().toString().trim();
					          // Edits are written out with BookmarkFiles.save. A new bookmark is
					          // created in tab 0. In both cases the host suggestions are rebuilt.
					          if(title.length()!=0&&url.length()!=0) {
						        if(editingBookmark!=null) { 
						        editingBookmark.title=title;editingBookmark.url=url;
						        BookmarkFiles.save();}				            
				                else {
						        new Bookmark(0,url,title); AppUtils.toast(R.string.s073);}
							    setupAddressAdapter();
						      }
						    } });
		                    break; 
			  	  
                  // Three buttons: cancel, labelled as a new window, opens the link in a fresh
                  // WebView; OK opens dialog type 2 to bookmark the link; load sends the link to
                  // the editor with the page URL as backup and the page's cookies.
                  case  3:  link=pendingUrl; if(link==null||link.length()==0) return;
		                    title.setText(link);
				            AppUtils.setButtonText(cancel,R.string.s160); AppUtils.setButtonText(okay,R.string.s158); 
                            AppUtils.setButtonEnabled(okay,true); Button load=(Button)view.findViewById(R.id.dialog_load); 
				            AppUtils.setButtonText(load,R.string.s014); AppUtils.setButtonEnabled(load,true); load.setVisibility(View.VISIBLE);  
				  
                            cancel.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog(); 
					          // The previous WebView stays in windows through its Bookmark; it is
					          // only detached and paused.
					          pageLayout.removeAllViews(); 
					          if(currentWebView!=null) try{  currentWebView.onPause();}catch(Throwable etw){}
					          try{  pageLayout.addView(currentWebView=createWebView()); }catch(Throwable etw){ currentWebView=null; return;}
						      loadUrl(pendingUrl); }});
                          
                            okay.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog();
		                      // editingBookmark is cleared first, so dialog type 2 fills its
		                      // fields from pendingUrl.
		                      editingBookmark=null; editBookmark(2,editingBookmark); }});
		  
			                load.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog();
				              Intent intent=new Intent(AppUtils.appContext,AEditor.class); 
				              intent.putExtra(Intent.EXTRA_TEXT,pendingUrl);
					          intent.putExtra("ModeEdit",0); 
						      intent.putExtra("Backup",currentUrl);
				              intent.putExtra("Cookie",CookieManager.getInstance().getCookie(currentUrl));
				              AppUtils.startActivity(intent); }});  
		  	                break;  
					  	  
		          // OK is enabled here because the earlier branch left it enabled for every type
		          // except 1 and 2.
		          case  4:  AppUtils.setButtonEnabled(okay,true); title.setText(R.string.s720);
		                    int messageId;
                            switch(sslError.getPrimaryError()) {
	                          case SslError.SSL_NOTYETVALID    : messageId=R.string.s724; break;
	                          case SslError.SSL_EXPIRED        : messageId=R.string.s722; break;
	                          case SslError.SSL_IDMISMATCH     : messageId=R.string.s723; break;
	                          case SslError.SSL_UNTRUSTED      : messageId=R.string.s725; break;
	                          case SslError.SSL_DATE_INVALID   : messageId=R.string.s721; break;
	                          case SslError.SSL_INVALID        : messageId=R.string.s726; break;
	                          default                          : messageId=0; break;
                            }
                            TextView msg=(TextView)view.findViewById(R.id.dialog_mess); msg.setVisibility(View.VISIBLE); 
                            // The message is a line for the specific error followed by a general
                            // line. An unlisted error code leaves only the general line.
                            msg.setText(( messageId==0?"":(AppUtils.getString(messageId)+"\n") )+AppUtils.getString(R.string.s727));
				  
                            cancel.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog(); 
					          // Either answer releases the handler and the error, so cancelPending
					          // finds nothing left to cancel.
					          if(sslHandler!=null) sslHandler.cancel(); sslHandler=null; sslError=null; }});
						  
                            okay.setOnClickListener(new View.OnClickListener() { @Override public final void 
		                    onClick(View v) { dismissDialog(); 
					          if(sslHandler!=null) sslHandler.proceed(); sslHandler=null; sslError=null; }});		      
		                    break;
		          default:  break;
		}						
		// dialog is assigned before it is shown. If building or showing throws, it stays null.
		try{ AppUtils.showDialog(dialog=AppUtils.buildDialog(activity,view)); }catch(Throwable e){ dialog=null; }
	}
	
	
	/**
	 * Shared by every WebView from createWebView. Each callback acts on the current view only.
	 */
	private static WebChromeClient chromeClient=new WebChromeClient() 
	{
		@Override
		public final boolean onJsBeforeUnload(WebView view,String url,String message,JsResult result) 
		{
			// Confirming lets pages unload without a "leave this page" prompt.
			result.confirm();
			return true;
		}
		
        @Override
        public final boolean onCreateWindow(WebView view,boolean isDialog,boolean isUserGesture,Message resultMsg) 
		{
			// Only the current view may open windows.
			if(view!=currentWebView) return true;
			
			// With opening in tabs turned off, the user is told with a toast.
			if(!Pref.openInTabs) { AppUtils.errorToast(R.string.s167); return true; }
			
			pageLayout.removeAllViews();
			if(currentWebView!=null) try{ currentWebView.onPause();}catch(Throwable etw){}
			
			// The new view replaces the current one in the page area. The old view keeps its
			// window entry and can be brought back from the drawer; the new one gets its entry
			// from onPageStarted.
			try{ pageLayout.addView(currentWebView=createWebView()); }catch(Throwable etw){ currentWebView=null; return true; } 
			
		    // Handing the new WebView to the transport and sending the message completes the
		    // page's window request.
		    WebView.WebViewTransport transport=(WebView.WebViewTransport)resultMsg.obj;
		    transport.setWebView(currentWebView); 
		    resultMsg.sendToTarget();
			
			AppUtils.showMessage(AppUtils.getString(R.string.s160));  
	        return true;
		}
		
		@Override
		public final void onProgressChanged(WebView view,int progress) 
		{
			if(view!=currentWebView) return;

			pageProgress=progress;
			
			if(progressView==null) return;
			if(progress!=100){
			progressCanvas.drawRect(0.0F,0.0F,Pref.progressWidth-1,1.0F,clearPaint);
			// The bar width is scaled with integer math. Example: progressWidth 200 and progress
			// 37 give 199*37/100 = 73 pixels.
			progressCanvas.drawRect(0.0F,0.0F,(Pref.progressWidth-1)*progress/100,1.0F,progressPaint);
			progressView.setImageBitmap(progressBitmap);
			progressView.setVisibility(View.VISIBLE);
			}
		    else progressView.setVisibility(View.GONE);  
					 
			// The menu is rebuilt so Stop and Reload swap at 100.
			invalidateMenu();
		}
		
		@Override
		public final void onReceivedIcon(WebView view,final Bitmap icon) 
		{
			// Only the window that owns the view takes the icon. The first icon seen for a name
			// goes into iconCache and is written as a PNG on a worker thread, unless the file
			// already exists.
			for(Bookmark window:windows)
			{
			  if(window.webView!=view) continue;

			  window.icon=icon;
			  notifyListChanged();
			  if(currentWebView==view) onWindowShown(window);
			
			  String fileName=AppUtils.displayName(window.url); 
			  if(iconCache.get(fileName)==null)
			  {
				  iconCache.put(fileName,icon);
				  final File file=new File(AppUtils.appContext.getCacheDir(),fileName);
				  if(!file.exists()) new Thread() { @Override public final void run() {	  
				  try (FileOutputStream fos=new FileOutputStream(file)) { icon.compress(Bitmap.CompressFormat.PNG,100,fos); fos.flush(); }catch(Throwable e){} } }.start();
			  }
			  break;
			}
        	super.onReceivedIcon(view,icon);
    	}
	};
	
	
	private static WebViewClient webClient=new WebViewClient() 
	{
		@Override
		public final void onLoadResource(WebView view,String url)
		{
			// Sniffing looks only at resources of the current view.
			if(view!=currentWebView) return;

			// Catches a resource when finding is on, ConfigWriter.lookup does not know the URL,
			// the page's host is not blocked, and the resource either ends in .mp4 or matches one
			// of a few fixed stream path patterns.
			if(Pref.findEnabled&&ConfigWriter.lookup(url)==null&&!AppUtils.isBlocked(AppUtils.displayName(currentUrl))
			   &&(AppUtils.fileName(url).endsWith(".mp4")||url.contains("dus-02.hulu.so/play/")||url.contains("openload.co/stream/")||url.contains("oloadcdn.net/dl")))
			{
			   String downName=AppUtils.fileName(url);
			   // When AppUtils.duplicateCount reports 0 for the file name, the page title plus
			   // ".mp4" replaces it. Example: a page titled "Clip" gives "Clip.mp4". Without a
			   // title the file name stays.
			   if(AppUtils.duplicateCount(downName)==0)
			   {
				   WebHistoryItem current=view.copyBackForwardList().getCurrentItem();
				   if(current!=null)
				   {
					   String pageTitle=current.getTitle();
					   if(pageTitle!=null&&pageTitle.length()!=0) downName=pageTitle+".mp4";
				   }
			   }
			  
			   // The item carries the page URL as backup and the page's cookies, with a null
			   // cookie stored as "". It is launched at once and kept in sniffed so the auto item
			   // can pick the largest.
			   DownloadItem item=new DownloadItem().init(url,downName);
			   item.backupUrl=currentUrl.substring(0);
			   item.cookie=CookieManager.getInstance().getCookie(currentUrl);
			   if(item.cookie==null) item.cookie="";
			   
			   new DownloadThread(item).launch();
			   
			   sniffed.add(item);
			   invalidateMenu();
		    }
		    super.onLoadResource(view,url);
		}

		@Override
        public final boolean shouldOverrideUrlLoading(WebView view,String url)
	    {
			// Every navigation is taken over. The current view goes through loadUrl, which updates
			// currentUrl and backUrl and reapplies the settings. Strings that AppUtils.isUrl
			// rejects are dropped, and navigation in any other view is blocked.
			if(view!=currentWebView) return true;

			if(AppUtils.isUrl(url)) loadUrl(url);
		    return true;
	    }
		
		@Override
		public final void onPageStarted(WebView view,String url,Bitmap favicon) 
		{
			if(view!=currentWebView) return;

			// Downloads sniffed on the previous page are released.
			clearSniffed();
			
			Bookmark book=null;
			// A view that already has a window needs no new entry. Otherwise a window is created
			// for currentUrl at index 1, right after the placeholder. Index 16 is dropped first
			// when there are more than 16, so the list never exceeds 17.
			for(Bookmark bookmark:windows) if(bookmark.webView!=null&&bookmark.webView==view) { book=bookmark; break; }
			
			if(book!=null) return; 
			
			try{
		    addressEdit.setText("");
		    addressEdit.setHint(AppUtils.displayName(currentUrl));
			}catch(Throwable e){}
			
			book=new Bookmark().init(currentUrl,AppUtils.displayName(currentUrl));
			book.webView=currentWebView;
			book.icon=favicon; if(windows.size()>16) windows.remove(16);
			windows.add(windows.size()>0?1:0,book); notifyListChanged();
	    }
		
		@Override
        public final void onPageFinished(WebView view,String url) 
		{
			if(view!=currentWebView) return;
			
			WebHistoryItem item=view==null?null:view.copyBackForwardList().getCurrentItem();
			if(item!=null)
			{
				// With history on, each finished page that has a history entry is added to tab 1.
				if(Pref.history) addBookmark(1);
				try{ addressEdit.setText("");addressEdit.setHint(titleOf(item)); }catch(Throwable e){}
			
				Bookmark book=null; for(Bookmark bookmark:windows) if(bookmark.webView!=null&&bookmark.webView==view) { book=bookmark; break; }
			
				// The window takes the entry's title and URL, so a redirect shows the final
				// address.
				if(book!=null) { 
				book.title=titleOf(item); 
				book.url=item.getUrl();         
				notifyListChanged(); }
			}
			else { try{ addressEdit.setText("");addressEdit.setHint(AppUtils.displayName(currentUrl)); }catch(Throwable e){} }
			
			// Resetting the counter gives the next page a fresh set of automatic tries.
			authAttempts=0;
	    } 
		
		@Override
	    public final void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler,String host,String realm) 
	    {  
			if(view!=currentWebView) return;
			
			// Stored credentials are tried a limited number of times before asking the user
			Credentials c=AuthStore.credentialsFor(host); if(c!=null&&authAttempts<4) { handler.proceed(c.user,c.password); authAttempts++; return; }
			
			// The handler and host are kept until the dialog's buttons use them and then clear
			// them, or until a later login or certificate dialog cancels them.
			authAttempts=0; cancelPending(); authHost=host; authHandler=handler; openDialog(1);
	    }
		
		@Override
	    public final void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error)
	    {  
			// Reached for any view, not only the current one. It replaces any pending login or
			// certificate dialog.
			cancelPending(); sslError=error; sslHandler=handler; openDialog(4);
	    }
	};
	
	
	/**
	 * A long press on an image or link stores the target URL in pendingUrl and opens dialog type
	 * 3. Other targets return false, so the WebView handles them itself.
	 */
	private static View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override public final boolean onLongClick(View v) {
            WebView.HitTestResult result=((WebView)v).getHitTestResult();
            if (result!=null&&(result.getType()==WebView.HitTestResult.IMAGE_TYPE||result.getType()==WebView.HitTestResult.SRC_ANCHOR_TYPE||result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                pendingUrl=result.getExtra();
                openDialog(3);
                return true;
            }
            return false;
        }
    }; 
	
	
	/**
	 * Gives the WebView focus on touch down and up, which also takes focus from the address field
	 * so it returns to showing the title. Returning false lets the WebView still handle the touch.
	 */
	private static View.OnTouchListener touchListener=new View.OnTouchListener()
	{ @Override public final
      boolean onTouch(View v,MotionEvent event) 
	  {
		  switch(event.getAction())
		  {
		  case MotionEvent.ACTION_DOWN: 
		  case MotionEvent.ACTION_UP: 
              if(v!=null&&!v.hasFocus())
			  try{ v.requestFocus(); }catch(Throwable e){}
 			  break;
		  default: break;
		  }
		  return false;
	  }
	};
	
	
	/**
	 * One activity that accepts ACTION_SEND, shown as a share item under its menuId.
	 */
	static final class ShareTarget 
	{
	    public String packageName,activityName;
		public CharSequence label;
	    public Drawable icon;
		public int menuId;
	}
	
	
	/**
	 * Drives the drawer list. Group 0 rows are the windows; group 1 has a single child holding six
	 * browser switches. The adapter is also the click listener for those switches, their rows and
	 * each window's close button.
	 */
	private final class ExpandableWindowAdapter extends BaseExpandableListAdapter implements View.OnClickListener 
    {
		private ExpandableWindowAdapter() { super(); }
		
		@Override
		public final void notifyDataSetChanged() 
		{
			try{
            super.notifyDataSetChanged(); 
			}catch(Throwable e){}
        }
		
		@Override
		public final View getChildView(int groupPosition,int childPosition,boolean isLastChild,View view,ViewGroup parent)  
		{
		if(groupPosition==0) {
		
		// Positions past the end of windows get an empty view.
		if(childPosition>=windows.size()) return new View(activity);
		
		try
		{   Bookmark book=windows.get(childPosition); 
			
			// A recycled view is reused only when its tag marks a window row.
			RowTag t=view!=null?((RowTag)view.getTag()):null;
			if(t==null||t.kind!=0) view=null; 
			if(view==null) 
		    {
			 view=inflater.inflate(R.layout.item_webchild,null);
			 t=new RowTag(); t.kind=0;
			 t.title=((TextView)view.findViewById(R.id.win_title));
			 t.icon=((ImageView)view.findViewById(R.id.win_icon));
			 t.closeButton=((ImageView)view.findViewById(R.id.win_close)); 
			 t.closeButton.setOnClickListener(this); 
			 t.closeButton.setFocusable(false);
			 AppUtils.tintIcon(t.closeButton);
			 view.setTag(t);}
			 
			// The close button carries its Bookmark under the win_close tag, which onClick's
			// default case reads.
			t.closeButton.setTag(R.id.win_close,book);
			// The placeholder row has no close button.
			t.closeButton.setVisibility(childPosition==0?View.GONE:View.VISIBLE);
			showBookmarkIcon(t.icon,book);
			AppUtils.setText(t.title,book.title);
            // The shown window is bold. On the home view the placeholder, whose WebView is null,
            // matches the null currentWebView.
            AppUtils.setTextBold(t.title,currentWebView==book.webView);
			return view;	
		} catch(Throwable ex) { return new View(activity); }
		}
		
		if(groupPosition==1) {
			
		try  {
			RowTag t=view!=null?((RowTag)view.getTag()):null;
			if(t==null||t.kind!=3) view=null;
			if(view==null) 
		    {
			 view=inflater.inflate(R.layout.item_webcheck,null);
			 t=new RowTag(); t.kind=1;
			 t.switchFind=(SwitchCompat)view.findViewById(R.id.check_switch_w1); 
             t.switchImages=(SwitchCompat)view.findViewById(R.id.check_switch_w2);  
			 t.switchScripts=(SwitchCompat)view.findViewById(R.id.check_switch_w3);  
			 t.switchHistory=(SwitchCompat)view.findViewById(R.id.check_switch_w4);  
			 t.switchDesktop=(SwitchCompat)view.findViewById(R.id.check_switch_w5);  
			 t.switchTabs=(SwitchCompat)view.findViewById(R.id.check_switch_w6);
			 t.switchFind.setOnClickListener(this);
             t.switchImages.setOnClickListener(this);
			 t.switchScripts.setOnClickListener(this);
			 t.switchHistory.setOnClickListener(this);
			 t.switchDesktop.setOnClickListener(this);
			 t.switchTabs.setOnClickListener(this);
			 t.rowFind=(RelativeLayout)view.findViewById(R.id.check_select_w1); 
             t.rowImages=(RelativeLayout)view.findViewById(R.id.check_select_w2);  
			 t.rowScripts=(RelativeLayout)view.findViewById(R.id.check_select_w3);  
			 t.rowHistory=(RelativeLayout)view.findViewById(R.id.check_select_w4);  
			 t.rowDesktop=(RelativeLayout)view.findViewById(R.id.check_select_w5);  
			 t.rowTabs=(RelativeLayout)view.findViewById(R.id.check_select_w6);
			 t.rowFind.setOnClickListener(this);
             t.rowImages.setOnClickListener(this);
			 t.rowScripts.setOnClickListener(this);
			 t.rowHistory.setOnClickListener(this);
			 t.rowDesktop.setOnClickListener(this);
			 t.rowTabs.setOnClickListener(this);
			 t.rowFind.setTag(t.switchFind); 
             t.rowImages.setTag(t.switchImages);  
			 t.rowScripts.setTag(t.switchScripts);  
			 t.rowHistory.setTag(t.switchHistory);  
			 t.rowDesktop.setTag(t.switchDesktop);  
			 t.rowTabs.setTag(t.switchTabs);
			 view.setTag(t);}
			
			 // With updates off, onClick only copies the preference values into the switches
			 WindowsAdapter.BookmarkHolder.updatingSwitches=false;
			 
			  onClick(t.switchFind); 
			  onClick(t.switchImages); 
			  onClick(t.switchScripts); 
			  onClick(t.switchHistory); 
			  onClick(t.switchDesktop); 
			  onClick(t.switchTabs);
			  
			 // The flag is static and shared with the bookmark holder class. It is restored here
			 // so later user clicks change the settings.
			 WindowsAdapter.BookmarkHolder.updatingSwitches=true;

			return view;             
		} catch(Throwable ex) { return new View(activity); }
	    }
		
		return new View(activity);
		}
		
		@Override
		public final void onClick(View v) 
		{
		    // An editor is taken only when clicks change settings. It is committed once at the
		    // end.
		    SharedPreferences.Editor editor=WindowsAdapter.BookmarkHolder.updatingSwitches?AppUtils.editor():null;
			boolean updating=WindowsAdapter.BookmarkHolder.updatingSwitches;
			
		    switch (v.getId()) { 
            case R.id.check_select_w1:
            case R.id.check_select_w2:
			case R.id.check_select_w3:   
			case R.id.check_select_w4:
			case R.id.check_select_w5:  
			// A row click flips its own switch and then handles it as a switch click, so the row
			// and the switch behave alike.
			case R.id.check_select_w6:         SwitchCompat rowSwitch=(SwitchCompat)v.getTag(); 
											   rowSwitch.setChecked(!rowSwitch.isChecked());
											   onClick(rowSwitch); 
											   break;
			
            // When updating, the switch has already flipped itself on click, and the setting is
            // toggled to match and saved. When not updating, the switch only copies the setting.
            case R.id.check_switch_w1:         if(updating) { resetScroll(); Pref.findEnabled=!Pref.findEnabled;  editor.putBoolean("BROW_FIND_2",Pref.findEnabled); }
			                                   else ((SwitchCompat)v).setChecked(Pref.findEnabled); break;
			
            case R.id.check_switch_w2:         if(updating) { resetScroll(); Pref.loadImages=!Pref.loadImages;  editor.putBoolean("BROW_IMAG",Pref.loadImages);   }
			                                   else ((SwitchCompat)v).setChecked(Pref.loadImages); break; 
			  
            case R.id.check_switch_w3:         if(updating) { resetScroll(); Pref.javaScript=!Pref.javaScript;  editor.putBoolean("BROW_JAVA",Pref.javaScript);   }
			                                   else ((SwitchCompat)v).setChecked(Pref.javaScript); break;  
			
            // Turning history off also clears the history tab.
            case R.id.check_switch_w4:         if(updating) { resetScroll(); Pref.history=!Pref.history;  editor.putBoolean("BROW_HIST",Pref.history);  
                                                                      if(!Pref.history) BookmarkStore.clearHistory(1); }
                                               else ((SwitchCompat)v).setChecked(Pref.history); break; 
			
            case R.id.check_switch_w5:         if(updating) { resetScroll(); Pref.desktopMode=!Pref.desktopMode;  editor.putBoolean("BROW_DESK",Pref.desktopMode); 
			                                                          // Turning desktop mode off resets the user-agent
			                                                          // mode to 0 unless it is 6.
			                                                          if(!Pref.desktopMode&&Pref.userAgentMode()!=6) Pref.setUserAgentMode(0); }
                                               else ((SwitchCompat)v).setChecked(Pref.desktopMode); break;
			
			case R.id.check_switch_w6:         if(updating) { resetScroll(); Pref.openInTabs=!Pref.openInTabs;  editor.putBoolean("BROW_TABS",Pref.openInTabs);    }
                                               else ((SwitchCompat)v).setChecked(Pref.openInTabs); break;
	         
			// Any other view is a window's close button. The window is removed, and if it was
			// shown, the screen goes home. Once only the placeholder is left, the drawer closes.
			default:                           Bookmark window=(Bookmark)v.getTag(R.id.win_close);
                                               removeWindow(window);
										       if(currentWebView==window.webView) 
                                   			   {currentUrl="";updateHomeState();}
										       if(windows.size()==1) closeDrawerDelayed(100);
										       break;
		    }

		    if(updating) editor.commit();
		}
		
		@Override
		public final View getGroupView(int groupPosition,boolean isExpanded,View view,ViewGroup parent)  
		{
		try  {
		 RowTag t=view!=null?((RowTag)view.getTag()):null;
		 if(t==null) view=null;
		 if(view==null) 
		 {
			 view=inflater.inflate(R.layout.item_webgroup,null);
			 t=new RowTag();
			 t.icon=((ImageView)view.findViewById(R.id.brow_group_image));
			 t.title=((TextView)view.findViewById(R.id.brow_group_title));
			 view.setTag(t);
		 }
		 
		 // The first group has no divider above it.
		 view.findViewById(R.id.brow_group_divider).setVisibility(groupPosition==0?View.GONE:View.VISIBLE);
		 AppUtils.setText(t.title,groupTitles.get(groupPosition));
	     AppUtils.setIcon(t.icon,isExpanded?R.drawable.menu_expaopen:R.drawable.menu_expa);
		 AppUtils.tintIcon(t.icon);
		 
		 return view; } catch (Throwable e) { return new View(activity); }
        }
		
		@Override
        public final int getChildrenCount(int groupPosition) 
        {
			// The switches group always has one child.
			if(groupPosition==0) return windows.size();
		    return 1;
        }
		
		// Pauses the list refresh for a short while after a setting changes
		private void resetScroll()
		{
			// Only without a bottom bar. Example: refreshDelay 28 with the list busy makes
			// tickRefresh count 29, 30, 31 over three ticks and refresh on the fourth, about 400
			// ms later.
			if(bottomBar==null){WindowsAdapter.refreshDelay=28; scrollIdle=false;}
		}
		
		@Override
		public final Object getChild(int groupPosition,int childPosition) 
		{
            return null;
        }

		@Override
        public final long getChildId(int groupPosition,int childPosition) 
        {
            // Example: group 0 child 3 gets id 3, and group 1 child 0 gets id 10.
            return groupPosition*10+childPosition;
        }
		
		@Override
		public final Object getGroup(int groupPosition) 
		{
            return null;
        }
		
		@Override
		public final int getGroupCount() 
		{
            return 2; 
        }

		@Override
        public final long getGroupId(int groupPosition) 
        {
            return groupPosition; 
        }
		
		@Override
		public final boolean hasStableIds() 
		{
            return false;
        }
		
		@Override
		public final boolean isChildSelectable(int groupPosition,int childPosition) 
		{
            // Only window rows react to clicks; the switches row handles its own clicks.
            return groupPosition==0;
        }
	
		/**
		 * Kept in each row's tag so a recycled view can be refilled without new lookups. kind
		 * tells window rows (0) apart from the switches row.
		 */
		private final class RowTag 
		{
		public int kind;
		public TextView title;
		public ImageView icon,closeButton;
		public SwitchCompat switchFind,switchImages,switchScripts,switchHistory,switchDesktop,switchTabs;
		public RelativeLayout rowFind,rowImages,rowScripts,rowHistory,rowDesktop,rowTabs;
		}
    }
	
	
	/**
	 * One instance per bookmark page. It lists BookmarkStore's bookmarks for its tab, and
	 * refreshData decides between a full rebind and rebinding only the visible rows.
	 */
	static final class WindowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
	{
	/**
	 * Tick counter shared by both pages for postponing refreshes while a list is moving. It stops
	 * counting once it passes 30.
	 */
	public static int refreshDelay=24;
	public PageFragment owner;
	
	/**
	 * signature is a position-weighted sum of URL hashes for the items and the selection.
	 * lastSignature is the value at the last full rebind, and ticks forces a periodic full rebind.
	 */
	private long lastSignature=-1L,signature=0L,total=0L,ticks=0L; 
	private ArrayList<Bookmark> items=new ArrayList<Bookmark>(); 
	    
	private static final class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener   
	{
	    /**
	     * Toggled by the drawer adapter so that filling its switches does not change the settings.
	     */
	    public static boolean updatingSwitches=true;
		public Bookmark bookmark;
	    public View itemView;
		public ImageView iconView;
		public TextView linkView,titleView;
		public RelativeLayout rowView;
		public CheckBox checkBox; 
		public ImageView menuView; 
		
        /**
         * Both the selector and the row react to clicks and long clicks. The holder is stored in
         * the view's tag so refreshData can find it from a visible view.
         */
        public BookmarkHolder(View v)
	    {
		    super(v); 
			
			itemView=v; 
			itemView.setTag(this);
			((RelativeLayout)itemView.findViewById(R.id.bookSelector)).setOnClickListener(this);
			((RelativeLayout)itemView.findViewById(R.id.bookSelector)).setOnLongClickListener(this);
			iconView=(ImageView)itemView.findViewById(R.id.book_icon);
            linkView=(TextView)itemView.findViewById(R.id.book_link);
            titleView=(TextView)itemView.findViewById(R.id.book_name);   
	        rowView=(RelativeLayout)itemView.findViewById(R.id.relativeView01); 
	        rowView.setOnClickListener(this);
	        rowView.setOnLongClickListener(this);
		    checkBox=(CheckBox)itemView.findViewById(R.id.book_check);
		    menuView=(ImageView)itemView.findViewById(R.id.relativeView01_dots);
		    AppUtils.tintIcon(menuView);
		}
		
		@Override 
        public final void onClick(View v) 
		{ 
			if(bookmark==null) return;

			// A click on the selector loads the bookmark when nothing is selected. A click on the
			// row always toggles it, and any click while a selection exists toggles as well.
			if(v.getId()!=R.id.relativeView01&&selected.size()==0) loadUrl(bookmark.url); 
			else toggleSelection(bookmark);
			refreshLists(); 
        }
		
		@Override 
        public final boolean onLongClick(View v) 
        { 
			if(bookmark!=null) { toggleSelection(bookmark); refreshLists(); }
			return true;
        }
		
		public final void bind(Bookmark bm) {
			bookmark=bm;
			
			AppUtils.setTextColor(linkView,Pref.listTextColor);
            AppUtils.setTextColor(titleView,Pref.listTextColor);
		
			// In the light theme with a checkbox layout, checkboxes appear during a selection.
			// Otherwise a selected row is marked as activated. The menu dots are hidden while
			// anything is selected.
			if(Pref.theme==0&&checkBox!=null)
			{   if(selected.size()!=0)
				{ checkBox.setChecked(selected.contains(bm));
				  checkBox.setVisibility(View.VISIBLE); }
				else checkBox.setVisibility(View.GONE); }
			else itemView.setActivated(selected.contains(bm)); 
                           
			menuView.setVisibility(selected.size()!=0?View.GONE:View.VISIBLE);
						
			AppUtils.setText(titleView,bm.title);
			AppUtils.setText(linkView,bm.url);
			showBookmarkIcon(iconView,bm);
		}
    }

	@Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) { return createHolder(parent); }
	@Override public final void onBindViewHolder(RecyclerView.ViewHolder holder,int position) { bindHolder((BookmarkHolder)holder,position); }

	// Runs on each refresh tick; while the list is scrolling the refresh waits a bounded number of ticks
    public static void tickRefresh() {
		// Lists refresh only on the home view, and only once the current page exists.
		if(currentWebView!=null||pageFragments[currentTab]==null) return;
		// While the list is busy, up to 31 ticks are skipped by counting refreshDelay up past 30.
		// After that the refresh runs anyway and the counter restarts at 0.
		if(!scrollIdle&&refreshDelay<=30) { refreshDelay++; return; }
		scrollIdle=true; refreshDelay=0;
		pageFragments[0].adapter.refreshData(); 
		pageFragments[1].adapter.refreshData(); 
		// Tab titles are reset each time so their counts follow the lists.
		if(tabsAdapter!=null) for(int i=0;i<2;i++) try{ tabLayout.getTabAt(i).setText(tabsAdapter.getPageTitle(i));}catch(Throwable e){}
	}
        
	// Rebinds all rows when the contents changed, otherwise only the visible rows
	public final void refreshData() {
		// The adapter of page 0 lists tab 0 and the other adapter lists tab 1.
		items=BookmarkStore.list(this!=pageFragments[0].adapter?1:0);
		total=0L; signature=0L; 
		// Example: two items with hashes h1 and h2 and one selected bookmark with hash h3 give
		// 1*h1 + 2*h2 + 3*h3, so reordering or changing the selection changes the sum. Overflow
		// simply wraps.
		for(Bookmark bookmark:items) signature+=(++total)*bookmark.url.hashCode();
		for(Bookmark bookmark:selected) signature+=(++total)*bookmark.url.hashCode();
		// Counting from 0, the 52nd call finds ticks above 50, resets it and sets lastSignature to
		// -1, forcing a full rebind even when nothing changed.
		if(ticks>50L) { ticks=0L; lastSignature=-1L; } else { ticks++; } 
		// A changed signature rebinds everything and returns.
		if(lastSignature!=signature) {  lastSignature=signature; try{ super.notifyDataSetChanged();}catch(Throwable e){} return; }

		// Otherwise only the visible rows are rebound in place, so titles, icons and selection
		// marks update without resetting the scroll position.
		int first=owner.layoutManager.findFirstVisibleItemPosition();
		int last=owner.layoutManager.findLastVisibleItemPosition();
		for(;first<=last;first++) {
			View w=owner.layoutManager.findViewByPosition(first);
			if(w!=null) {
				BookmarkHolder h=(BookmarkHolder)w.getTag();
				if(h!=null&&h.bookmark!=null) owner.adapter.bindHolder(h,first);
			}
		}
	}
	
	@Override public final int getItemCount() { return items.size(); }
		      
	private static BookmarkHolder createHolder(ViewGroup parent) { 
		// Falls back to the layout without a checkbox when item_book fails to inflate. bind checks
		// checkBox for null in that case.
		try { return new BookmarkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book,parent,false)); }
		catch(Throwable e) { return new BookmarkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_nocheck,parent,false)); } 
	}
	
	/**
	 * Positions past the current items are skipped, and bind errors are swallowed.
	 */
	private void bindHolder(BookmarkHolder holder,int position) { if(position>=items.size()) return; try { holder.bind(items.get(position)); } catch(Throwable e) {} }
    }
	
	
	/**
	 * Produces the refresh ticks: on the UI thread, onProgressUpdate calls tickRefresh once per
	 * loop.
	 */
	final class RefreshTask extends AsyncTask<Void,Void,Void> 
	{
		@Override 
		protected final Void doInBackground(Void... v) 
		{
			// After an initial 50 ms pause, a tick is published every 100 ms until refreshing is
			// cleared, the task is cancelled, or the thread is interrupted.
			AppUtils.sleep(50L);
			while(refreshing){
		        try{ publishProgress(); }catch(Throwable e){}
		        if(isCancelled()) break;
		        try{ Thread.sleep(100L); }catch(InterruptedException e){ break; }
			}  
            return null;
		}
		
		@Override 
		protected final void onProgressUpdate(Void... v) 
		{
			super.onProgressUpdate(v); 
			WindowsAdapter.tickRefresh();
		} 
	}
	
	
	private static androidx.appcompat.view.ActionMode.Callback callback=new androidx.appcompat.view.ActionMode.Callback() 
	{
		@Override
		public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode,Menu menu) 
		{
			try	{
		    mode.setTitle(String.valueOf(selected.size()));
		    // Bottom-bar mode shows the animated bar in place of menu items. Otherwise five items
		    // are added using the bar's ids, so onActionItemClicked mirrors onClick.
		    if(bottomBarMode) { bottomBar.setVisibility(View.VISIBLE); bottomBar.startAnimation(bottomAnim); bottomBarVisible=true; }
		    else {
			MenuItem remove,refresh,edit,down,up; 
			remove=menu.add(0,R.id.contex_remove,0,R.string.ac004);
			refresh=menu.add(0,R.id.contex_anew,0,R.string.s722);
		    edit=menu.add(0,R.id.contex_edit,0,R.string.s000);
		    down=menu.add(0,R.id.contex_down,0,R.string.s178);
			up=menu.add(0,R.id.contex_up,0,R.string.s177);
			                
			remove.setIcon(R.drawable.menu_delete); remove.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
			refresh.setIcon(R.drawable.menu_brow_load); refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			edit.setIcon(R.drawable.menu_edit); edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			down.setIcon(R.drawable.menu_down); down.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			up.setIcon(R.drawable.menu_up); up.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			AppUtils.styleMenu(menu); }
			} catch(Throwable e){}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode,Menu menu) 
		{ 
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode)
		{
			// actionMode is nulled first so clearSelection does not finish the mode a second time.
			actionMode=null;
			clearSelection();
			refreshLists();
		}

		@Override
		public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode,MenuItem item) 
		{
			switch (item.getItemId()) 
			{
			  case R.id.contex_remove: BookmarkStore.removeAll(selected); clearSelection();AppUtils.toast(R.string.s075);break;
              case R.id.contex_anew:   loadNextSelected(); break;
			  case R.id.contex_edit:   if(selected.size()!=0) editBookmark(2,selected.get(0)); clearSelection(); break;
              case R.id.contex_down:   BookmarkStore.moveDown(currentTab,selected,false); break;  
              case R.id.contex_up:     BookmarkStore.moveUp(currentTab,selected,false); break;  
			  // Unknown ids return false, so the framework can handle them.
			  default: return false;
			}
			refreshLists();
			return true;
		}
	};
	
	
	/**
	 * Creates a WebView wired to the shared clients and listeners; the caller attaches it. The
	 * user agent, image loading and JavaScript are set per load in loadUrl instead.
	 */
	private static WebView createWebView()
	{
	    final WebView view=new WebView(activity);
		
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		view.requestFocus(View.FOCUS_DOWN);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
		
		view.setDrawingCacheEnabled(false); 
        view.setWillNotCacheDrawing(true); 
		view.setScrollbarFadingEnabled(true);
        view.setSaveEnabled(true); 
		if(Build.VERSION.SDK_INT<=22)
		{
        view.setAnimationCacheEnabled(false);
        view.setAlwaysDrawnWithCacheEnabled(false);
		}
		// From API 21, third-party cookies have to be allowed per view.
		if(Build.VERSION.SDK_INT>=21) CookieManager.getInstance().setAcceptThirdPartyCookies(view,true);
        		  
        WebSettings settings=view.getSettings(); 
		settings.setSaveFormData(true);  
	    settings.setUseWideViewPort(true);  
	    settings.setAllowFileAccess(true); 
		settings.setDatabaseEnabled(true); 
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true); 
		settings.setAllowContentAccess(true); 
		// Multiple windows must be supported for onCreateWindow to be called.
		settings.setSupportMultipleWindows(true); 
		settings.setDefaultTextEncodingName("UTF-8"); 
		settings.setCacheMode(WebSettings.LOAD_DEFAULT); 
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setAppCachePath(activity.getCacheDir().getAbsolutePath());   
        if(Build.VERSION.SDK_INT<=18){
			settings.setSavePassword(true); 
            settings.setLightTouchEnabled(true); 
			settings.setPluginState(WebSettings.PluginState.ON); 
			settings.setEnableSmoothTransition(true);
			settings.setAppCacheMaxSize(Long.MAX_VALUE); 
		    settings.setDatabasePath(activity.getCacheDir().getAbsolutePath()); 
		}

        if(Build.VERSION.SDK_INT>=16){
			// From API 16, pages loaded from file URLs may not read other files or other origins.
			settings.setAllowFileAccessFromFileURLs(false);
    		settings.setAllowUniversalAccessFromFileURLs(false);}
			
	    try{
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);       
	    }catch(Throwable e){}
		
	    try{
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
	    }catch(Throwable e){}
			
		view.setWebChromeClient(chromeClient);
		view.setWebViewClient(webClient);

		view.setLongClickable(true);
        view.setOnLongClickListener(longClickListener);
		
		view.setOnTouchListener(touchListener);
        
		view.setDownloadListener(new DownloadListener()     
		{ @Override public final
	      void onDownloadStart(String url,String userAgent,String contentDisposition,String mimetype,long contentLength)   
	      {
				// Downloads started by background views are ignored. The current view's download
				// opens the editor with the URL, editMode, backUrl and the current page's cookies.
				if(view!=currentWebView) return;
				
				Intent intent=new Intent(AppUtils.appContext,AEditor.class);
				intent.putExtra(Intent.EXTRA_TEXT,url);
				intent.putExtra("ModeEdit",editMode);
				intent.putExtra("Backup",backUrl);
				intent.putExtra("Cookie",CookieManager.getInstance().getCookie(currentUrl));
				AppUtils.startActivity(intent);
				
				// Unless webMode is 1, the activity finishes when windows holds at most the
				// placeholder and one page. Otherwise only the current window closes.
				if(webMode!=1)
				{
				if(windows.size()<3&&!activity.isFinishing()) { activity.finish(); return; }
				closeCurrentTab();
				}
	      }
		});
		
		return view;
	}

	
	private static void navigate(String url)
	{
		if(url.length()==0&&currentWebView!=null) { WebHistoryItem item=currentWebView.copyBackForwardList().getCurrentItem();
	                                                 if(item!=null) url=item.getUrl(); } 
		if(url.length()!=0&&!AppUtils.isUrl(url)) url="https://www.google.com/search?q="+Uri.encode(url);
	    if(url.length()!=0&&!url.contains("://")) url="http://"+url;
		if(url.length()!=0) { loadUrl(url); return; }
		updateHomeState();
	}
	
	
	private static void loadUrl(String url)
	{  
		// backUrl becomes the URL shown before this load, or the new URL itself when nothing was
		// shown.
		backUrl=(currentUrl.length()!=0?currentUrl:url).substring(0);
		currentUrl=url.substring(0);
		// A WebView is created and attached only when none is current. If attaching throws,
		// nothing loads.
		if(currentWebView==null) { try{ pageLayout.addView(currentWebView=createWebView()); }catch(Throwable etw){ currentWebView=null; return;}}
		
		WebSettings s=currentWebView.getSettings();
		// Settings are applied again on each load, so changes to the drawer switches take effect
		// on the next page.
		s.setUserAgentString(Pref.desktopMode?AppUtils.userAgents()[2]:AppUtils.defaultAgent());
		s.setLoadsImagesAutomatically(Pref.loadImages);
		try{ s.setJavaScriptEnabled(Pref.javaScript); }catch(Throwable e){}
			
		if(currentWebView!=null)
		try{
        currentWebView.loadUrl(url);
		currentWebView.requestFocus();
		}catch(Throwable eq){}
		
		// Shows the page area, because currentUrl is now non-empty.
		updateHomeState();
	}
	
	
	private static void goBack()    
	{
		// The back entry is the one before the current index. currentUrl and the hint are updated
		// by hand, because onPageFinished rewrites only the hint.
		WebHistoryItem item=currentWebView==null?null:currentWebView.copyBackForwardList().getItemAtIndex(currentWebView.copyBackForwardList().getCurrentIndex()-1);
		
		if(item!=null)
		{
		try{
		currentWebView.goBack(); 
		currentWebView.requestFocus(); 
		addressEdit.setText("");
		addressEdit.setHint(titleOf(item));
		currentUrl=item.getUrl(); }catch(Throwable z){}
		return;
		}
		
		// With no earlier entry, the window closes.
		closeCurrentTab();	
	}
	

	private static void onAddressFocusChanged(boolean hasFocus) 
	{
		// On losing focus the keyboard hides. With a page open, the field empties and shows the
		// title as its hint; without one, it keeps currentUrl as text under the generic hint.
		if(!hasFocus)
		{
		    try {
			((InputMethodManager)AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addressEdit.getWindowToken(),0);
			WebHistoryItem item=currentWebView==null?null:currentWebView.copyBackForwardList().getCurrentItem();
			if(item!=null){
			addressEdit.setText("");	
		    addressEdit.setHint(titleOf(item)); return;}
			addressEdit.setText(currentUrl);
			addressEdit.setHint(AppUtils.getString(R.string.s150));
			}catch(Throwable z){}
			return;
		}
		
		// On gaining focus the keyboard opens and the full URL is selected, so typing replaces it.
		try{
			((InputMethodManager)AppUtils.appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(addressEdit,0);
			addressEdit.setHint(AppUtils.getString(R.string.s150));
			addressEdit.setText(currentUrl);	
		    addressEdit.selectAll();
		}catch(Throwable z){}							  
	} 
	
	
	// Shows the bookmark tabs when no page is open, otherwise the page area
	private static void updateHomeState()            
	{
	   invalidateMenu(); 
	   if(currentUrl.length()==0)   { 
		   // webMode becomes 1, so closing a later page returns here instead of finishing the
		   // activity.
		   webMode=1; 
		   viewPager.setVisibility(View.VISIBLE); 
		   tabLayout.setVisibility(View.VISIBLE);
		   mainLayout.setVisibility(View.GONE); 
		   pageLayout.removeAllViews();
		   // The view is detached, stopped and paused, but its window entry still holds it unless
		   // removeWindow dropped it first.
		   if(currentWebView!=null) try{ 
			currentWebView.stopLoading();
			currentWebView.onPause();
			currentWebView=null; notifyListChanged(); new Bookmark();}catch(Throwable eew){}
		   // Resets the address field to its unfocused home state.
		   onAddressFocusChanged(false); 
		   return; }
	   viewPager.setVisibility(View.GONE);
	   tabLayout.setVisibility(View.GONE);
	   mainLayout.setVisibility(View.VISIBLE);
	}
	
	
	private static void closeCurrentTab()
	{
		// The order matters: removeWindow may switch to a neighbouring window and set a non-empty
		// currentUrl, in which case updateHomeState shows that page. Without a neighbour the URL
		// stays empty and the home view appears.
		currentUrl=""; removeWindow(null); updateHomeState();
	}
	
	
	private static void invalidateMenu()
	{
		// A finishing activity is left alone.
		if(!activity.isFinishing()) try{ activity.supportInvalidateOptionsMenu(); } catch(Throwable e){}
	}
	
	
	private static void clearSniffed()
	{
		// Each sniffed item is released before the list is emptied.
		for(DownloadItem item:sniffed) item.release();
		sniffed.clear();
	}
	

	private static String titleOf(WebHistoryItem item)  
	{ 
		// A missing or empty title falls back to the display name of the entry's URL.
		String title=item.getTitle(); if(title==null) title="";
	    if(title.length()==0&&item.getUrl()!=null) return AppUtils.displayName(item.getUrl());
		return title;
	}
	
	
	private static void addBookmark(int tab)
	{
		if(currentUrl.length()==0) return;

	    // An existing entry for the same URL is removed, so the page moves rather than appearing
	    // twice. With no match, a tab holding more than 512 entries drops the one at index 511.
	    // Example: a history of 600 entries loses entry 511 before the new page is added.
	    Bookmark old=BookmarkStore.find(tab,currentUrl);
        if(old==null)
        {
	        ArrayList<Bookmark> list=BookmarkStore.list(tab);
	        if(list.size()>511) old=list.get(511);
        }
      
		if(old!=null) { BookmarkStore.removeOne(old); BookmarkFiles.delete(old); }
	
		if(currentWebView!=null)
		{
			WebHistoryItem item=currentWebView.copyBackForwardList().getCurrentItem();
			// A bookmark is created only when the current view has a history entry to take its
			// title from.
			if(item!=null) new Bookmark(tab,currentUrl,titleOf(item));
		}
		setupAddressAdapter();
	}


	// With no window given, closes the current one and brings a neighbouring window to front
	private static void removeWindow(Bookmark book)
	{
	 if(book==null)
	 {
		 Bookmark current=null;
		 for(Bookmark window:windows)
			 if(window.webView!=null&&window.webView==currentWebView) { current=window; break; }
				
		 if(current!=null)
		 {
			 int pos=windows.indexOf(current);
			 
			 // Example: windows [placeholder, A, B, C]. Closing A (position 1) shows B; closing C
			 // (position 3) shows B. With [placeholder, A], closing A finds no neighbour and
			 // leaves the switch to the caller.
			 boolean useNext=pos>0&&pos<=windows.size()-2, usePrev=pos>=2&&pos==windows.size()-1;
			           
			 if(useNext||usePrev)
			 {
			 pageLayout.removeAllViews();
			 if(currentWebView!=null) try{ currentWebView.stopLoading();currentWebView.onPause(); }catch(Throwable etw){}
			 
			 Bookmark next=windows.get(pos+(useNext?1:-1)); 
			 
			 currentUrl=next.url.substring(0);
		     // pageLayout was just emptied, so the neighbour's view is always re-attached when it
		     // has one.
		     currentWebView=next.webView;
			 
		  	 if(currentWebView!=null&&pageLayout.indexOfChild(currentWebView)==-1)
		     try{                               
			     backUrl=currentUrl.substring(0);
	             pageLayout.addView(currentWebView);
				 currentWebView.requestFocus();currentWebView.onResume();
				 
				 WebHistoryItem item=currentWebView.copyBackForwardList().getCurrentItem();
				 if(item!=null) { addressEdit.setText("");
				 addressEdit.setHint(titleOf(item)); }
			 }catch(Throwable etw){}
		     }
			 book=current;
		 }
	 }
			
	 // A given window, or the current one found above, is dropped from the list.
	 if(book!=null) {
		 windows.remove(book);
		 notifyListChanged(); }
	}

	
	// Loads each selected bookmark in a hidden WebView to refresh its title and icon
	static void loadNextSelected() 
	{
		// Processes selected one bookmark at a time. Each page finish removes the bookmark and
		// calls this method again for the next one, and an empty list ends the selection.
		if(selected.size()<=0) { clearSelection(); return; }
		
		final Bookmark bookmark=selected.get(0); 
		
		final WebView webView=new WebView(activity); hiddenViews.add(webView);
		
		// Downloads started by the hidden pages are ignored.
		webView.setDownloadListener(new DownloadListener() 
		{ @Override public final 
	      void onDownloadStart(String url,String userAgent,String contentDisposition,String mimetype,long contentLength) {}
		});
		
		webView.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public final void onReceivedTitle(WebView view,String title) 
		    {
			  // An empty title leaves the stored one in place.
			  if(title.length()!=0) bookmark.title=title;
        	  super.onReceivedTitle(view,title);
    	    }

			@Override
			public final void onReceivedIcon(WebView view,final Bitmap icon) 
		    {
			  bookmark.icon=icon; 
			  String fileName=AppUtils.displayName(bookmark.url); 
			  if(iconCache.get(fileName)==null)
			  {
				  iconCache.put(fileName,icon);
				  final File file=new File(AppUtils.appContext.getCacheDir(),fileName);
				  // An existing cache file is replaced here, unlike in the shared chrome client.
				  if(file.exists()) file.delete(); 
				  new Thread() { @Override public final void run() {	  
				  try (FileOutputStream fos=new FileOutputStream(file)) { icon.compress(Bitmap.CompressFormat.PNG,100,fos); fos.flush(); }catch(Throwable e){} } }.start();
			  }
        	  super.onReceivedIcon(view,icon);
    	    }
		});
		
		webView.setWebViewClient(new WebViewClient() 
		{ @Override public final boolean
	      shouldOverrideUrlLoading(WebView v,String url) { webView.loadUrl(url); return true; }
		
		 @Override public final void
         onPageFinished(WebView v,String url) { selected.remove(bookmark); updateSelectionTitle(); loadNextSelected(); } });
			  				  
		// Titles and icons are written straight into the Bookmark, and the lists pick them up on
		// the next refresh.
		webView.loadUrl(bookmark.url); 
	}
	
	
	static void loadShareTargets()
	{
		// The list is built only once per process.
		if(shareTargets.size()!=0) return;
		try {
			PackageManager pm=AppUtils.appContext.getPackageManager();
			int id=-1;
			for(ResolveInfo resInfo:pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("*/*"),0))
			{
				ShareTarget target=new ShareTarget();
				target.icon=resInfo.loadIcon(pm);
				target.label=resInfo.loadLabel(pm);  
				target.packageName=resInfo.activityInfo.packageName; 
				target.activityName=resInfo.activityInfo.name;
				// Ids -1, -2 and so on match the mapping back to an index in
				// onOptionsItemSelected.
				target.menuId=id; 
				shareTargets.add(target);
				id--;
			}
		} catch(Throwable ex) {}
	}
	
	
	static void toggleSelection(Bookmark bookmark)
	{
		if(!selected.contains(bookmark)) { 
			// The first selected bookmark starts the action mode. If it cannot start, an error
			// toast is shown and the bookmark is still selected.
			if(selected.size()==0) try{ if(activity!=null&&!activity.isFinishing()) actionMode=activity.startSupportActionMode(callback); }catch(Throwable eas){ AppUtils.errorToast(R.string.s063); }
			// Sorting keeps selected in Bookmark's natural order, the order the move and edit
			// actions receive it in.
			selected.add(bookmark); Collections.sort(selected); } 
		else { 
			selected.remove(bookmark); Collections.sort(selected); 
			// Deselecting the last bookmark ends the selection and the action mode.
			if(selected.size()==0) { clearSelection(); return; } }
		updateSelectionTitle();
	}
	
	
	// Shows the bookmark's icon, taking it from memory or from the cache directory
	static void showBookmarkIcon(ImageView view,final Bookmark book)
	{
		// A recycled bitmap cannot be drawn, so it is dropped.
		if(book.icon!=null&&book.icon.isRecycled()) book.icon=null;  
		
        // Lookup order: the bookmark's own icon, then iconCache, then the cache file. The file is
        // decoded on a worker thread while the default icon shows, and the decoded icon appears on
        // the next bind after it reaches the map.
        if(book.icon==null&&book.url.length()!=0) 
		{          
		    final String fileName=AppUtils.displayName(book.url);
			book.icon=iconCache.get(fileName);
			if(book.icon!=null&&book.icon.isRecycled()) { iconCache.put(fileName,null); book.icon=null; } 
			if(book.icon==null)
			{
				final File file=new File(AppUtils.appContext.getCacheDir(),fileName);
				if(file.exists()&&!book.skipCacheLoad) new Thread() { @Override public final void run() {
					// The cache file is read only once per bookmark
					book.skipCacheLoad=true;
					Bitmap icon=null;
					try { icon=BitmapFactory.decodeFile(file.getPath()); }catch(Throwable e){}
					// The map is read and written on the UI thread, so the icon is put there.
					final Bitmap decoded=icon;
					if(icon!=null) new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public final void run() { iconCache.put(fileName,decoded); }});
				}}.start();
			}
		}
		
		try
		{
            if(book.icon!=null) view.setImageBitmap(book.icon);
			else view.setImageResource(R.drawable.menu_brow_blue);
		} catch(Throwable e) {}
	}
	
	
	// Intentionally empty.
	static void onWindowShown(Bookmark book) {}
}
