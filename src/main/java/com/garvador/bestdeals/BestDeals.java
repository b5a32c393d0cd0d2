/*
 * Shows deal feeds in a tabbed pager. The activity builds a ViewPager whose adapter makes one page
 * per entry of departments, and each entry is a "Title;URL" string split on the semicolon. Most
 * pages are DealListFragment instances: each picks its URL by page index, rewrites it according to
 * the static currentCategory, and then either starts a DealFetcher or posts a refresh from its own
 * cache. The static fields currentCategory, selectedDepartment and lastPosition are shared by the
 * activity and every page fragment.
 */
package com.garvador.bestdeals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garvador.ActivityHelper;
import com.garvador.R;
import com.garvador.StringArrayUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the toolbar, tab strip and pager, and rebuilds the pager adapter whenever a category is
 * shown or refreshed.
 */
public class BestDeals extends AppCompatActivity {

	/**
	 * Each entry holds a label and a URL joined by a semicolon, the same layout that departments
	 * uses.
	 */
	public static final String dealSources[] = {
			"Handbag on Amazon;https://www.amazon.com/s?marketplaceID=ATVPDKIKX0DER&me=YOUR_MERCHANT_ID&merchant=YOUR_MERCHANT_ID&redirect=true",

			"Ebay Deals;https://www.ebay.com/deals"

	};
	/**
	 * Kept as a Context so the department picker dialog can be built from this activity.
	 */
	Context context = this;
	//Categories
	public static final String departments[] = {
			"HandPicked Deals;https://docs.google.com/document/d/YOUR_DOCUMENT_ID/export?format=txt",
			"Promo Code;https://docs.google.com/document/d/e/YOUR_PUBLISHED_DOCUMENT_ID/pub",
            "DealCatcher;https://rss.dealcatcher.com/rss.xml",
			"eDealInfo;https://feeds.feedburner.com/edealinfo/alldeals",
			"Dealsplus;https://feeds.feedburner.com/dealsplus"


	};
	ViewPager pager;
	
	/**
	 * Updated by showCategory and by each page's onCreateView, so it holds whichever value was
	 * written last.
	 */
	private static String selectedDepartment = "DealCatcher";
	
	/**
	 * Rebuilt from departments on every showCategory call so that contains() sees the current
	 * array.
	 */
	private List<String> departmentList = Arrays.asList(departments);
	static String currentCategory = "home";
	private static int lastPosition = 0;
	Menu optionsMenu;
	/**
	 * Stores the category statically so page fragments read it in loadDeals, then attaches a fresh
	 * adapter so every page is recreated.
	 */
	private void showCategory(String category) {
		currentCategory = category;
		getSharedPreferences("MY_PORTFOLIO_TITLES", MODE_PRIVATE);
		
		departmentList = Arrays.asList(departments);
		
		// Entries are whole "Title;URL" strings, so a bare title such as "DealCatcher" is not
		// contained, and the first full entry is taken instead.
		if(!departmentList.contains(selectedDepartment)){
			selectedDepartment=departmentList.get(0);
		}
		
		pager = (ViewPager) findViewById(R.id.pager);
		
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linking the tabs to the pager first lets the tab titles follow whatever adapter is set
        // afterwards.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		
		// A new adapter on each call discards the old page fragments and their per-fragment
		// caches.
		FragmentStatePagerAdapter adapter = new DealsPagerAdapter(
				getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();
		pager.invalidate();
    }

    /**
     * Lists the raw departments entries and hands the chosen index to DepartmentPickListener.
     */
    private void showDepartmentPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Pick a Department").setItems(departments,
                new DepartmentPickListener(this));

        builder.create();
        builder.show();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated views use it.
		ActivityHelper.applyTheme(this);
		setContentView(R.layout.fragment_pager_new);
        setTitle(R.string.sales);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		// Starts in the "home" category, which loadDeals checks when rewriting URLs.
		showCategory("home");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept so the menu can be reached after creation; no items are added here.
		optionsMenu=menu;
		return true;
	}

	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  	case android.R.id.home: {
            onBackPressed();
            return true;
        }
	  	// Refresh saves the current tab, rebuilds the adapter, and then restores the tab, because
	  	// setting a new adapter resets the pager position.
	  	case 0: {
			//refresh
			BestDeals.lastPosition = pager.getCurrentItem();
			showCategory(currentCategory);
			pager.setCurrentItem(BestDeals.lastPosition);
	    	return true;
	    }
	    // Item id 1 opens the department picker dialog.
	    case 1: {
	    	showDepartmentPicker();
	    	return true;
	    }
	    default:
	      return super.onOptionsItemSelected(item);
	  }
	}
    
    
    /**
     * Maps pager positions one to one onto departments indexes.
     */
    class DealsPagerAdapter extends FragmentStatePagerAdapter {
        public DealsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// A title matching "Promo Code" in any letter case gets its own fragment type; every
        	// other position becomes a deal list indexed by that position.
        	String titles[] = StringArrayUtils.extractTitles(departments, ";");
        	if(titles[position].equalsIgnoreCase("Promo Code"))
        		return PromoCodeFragment.newInstance();
        	else
        		return DealListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
        	
            return departments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	String titles[]  = StringArrayUtils.extractTitles(departments, ";");
            // The modulo keeps the index in range, so with five titles a position of 6 maps to
            // index 1.
            return titles[position % titles.length];
        }
    }

    /**
     * One deal list page, holding its department index, views and cache, and fetching or
     * redisplaying deals.
     */
    public static class DealListFragment extends Fragment
    {

        int pageIndex;
        RecyclerView recyclerView;
        ProgressBar progressBar;
        DealAdapter adapter;
        /**
         * Created with the fragment, so posted runnables run on the looper of the thread that
         * builds it.
         */
        final Handler handler = new Handler();



        /**
         * Keyed by the final fetch URL; a missing or empty list both count as not yet loaded.
         */
        Map<String,List<HashMap<String,String>>> dealCache = new HashMap<String, List<HashMap<String, String>>>();

        int pageSize = 25;

        int retryDelay = 300;

        /**
         * Posted to the handler when cached deals exist, so the list is redisplayed without a new
         * fetch.
         */
        final Runnable refreshRunnable = new DealRefreshTask(this);

        /**
         * The index is passed through the arguments Bundle so it survives the fragment being
         * recreated by the system.
         */
        static DealListFragment newInstance(int num) {
            DealListFragment f = new DealListFragment();
            
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no arguments, the page falls back to index 1.
            pageIndex = getArguments() != null ? getArguments().getInt("num") : 1;

        }

        /**
         * Shows the shared progress bar, derives the URL for this page and category, then fetches
         * or reuses cached deals.
         */
        public void loadDeals() {
        	if (progressBar != null)
        		progressBar.setVisibility(View.VISIBLE);
        	String sourceUrl = departments[pageIndex];
			String[] splitSource = sourceUrl.split(";");
			// In the "home" category, a URL field of exactly "all" is swapped for the fixed deals
			// listing URL.
			if ("home".equalsIgnoreCase(currentCategory) && "all".equalsIgnoreCase(splitSource[1])) {
				String bestDeals = "https://www.amazon.com/gp/goldbox/ref=?gb_f_deals1=dealStates:AVAILABLE,"
						+ "page:1,sortOrder:BY_SCORE,enforcedCategories:";
				splitSource[1] = bestDeals;
			}

			// Here the URL field acts as a category filter: anything other than "all" is appended
			// after enforcedCategories, and "all" leaves that filter empty.
			if ("amazon_daily_deals".equalsIgnoreCase(currentCategory)) {

				if (!"all".equalsIgnoreCase(splitSource[1])) {
					String dailyDeals = "https://www.amazon.com/gp/goldbox/ref=?gb_f_deals1=dealStates:AVAILABLE,"
							+ "page:1,sortOrder:BY_SCORE,enforcedCategories:" + splitSource[1];
					splitSource[1] = dailyDeals;
				} else {
					String dailyDeals = "https://www.amazon.com/gp/goldbox/ref=?gb_f_deals1=dealStates:AVAILABLE,"
							+ "page:1,sortOrder:BY_SCORE,enforcedCategories:";
					splitSource[1] = dailyDeals;
				}

			}

			if ("amazon_lightning_deals".equalsIgnoreCase(currentCategory)) {
				if (!"all".equalsIgnoreCase(splitSource[1])) {

					String lightningDeals = "https://www.amazon.com/gp/goldbox/ref=?gb_f_deals1=dealStates:AVAILABLE,page:1,"
							+ "sortOrder:BY_SCORE,dealTypes:LIGHTNING_DEAL,enforcedCategories:" + splitSource[1];
					splitSource[1] = lightningDeals;
				} else {
					String lightningDeals = "https://www.amazon.com/gp/goldbox/ref=?gb_f_deals1=dealStates:AVAILABLE,page:1,"
							+ "sortOrder:BY_SCORE,dealTypes:LIGHTNING_DEAL,enforcedCategories:";
					splitSource[1] = lightningDeals;
				}

			}

			if ("ebay_deals".equalsIgnoreCase(currentCategory)) {
				String url = "https://epndeals.api.ebay.com/epndeals/v1?marketplace=us&campaignid=YOUR_CAMPAIGN_ID&categoryid=550&count=100&toolid=100034&rotationId=711-53200-19255-0&pub=YOUR_PUBLISHER_ID&format=json";
				// The literal 550 in the template is replaced by the entry's title part, so the
				// title field carries a category id in this mode.
				url = url.replace("550", splitSource[0]);
				splitSource[1] = url;
			}

            String url=splitSource[1];
            // A fetch starts only when the cache has nothing for this URL; otherwise the cached
            // list is redisplayed.
            if(dealCache.get(url)==null || dealCache.get(url).size()==0){
                new  DealFetcher(this,url).start();
            }else{
                handler.post(refreshRunnable);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            
            // The lookup uses the URL straight from the department entry, without the category
            // rewrites that loadDeals applies.
            String sourceUrl = departments[pageIndex];
			String[] splitSource = sourceUrl.split(";");
			String url = splitSource[1]; 

            List<HashMap<String,String>> deals =  dealCache.get(url);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int index = info.position;

            HashMap<String,String> deal =  deals.get(index);

            String title = deal.get("title");
            menu.setHeaderTitle(title);
            // Item id 11 stores the deal title in titleCondensed so onContextItemSelected can
            // check that it still refers to the same deal.
            menu.add(0,11,0,"Email item to...").setTitleCondensed(title);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	
        	// The full "Title;URL" entry is written to the shared static field each time a page
        	// view is built.
        	selectedDepartment = departments[pageIndex];
            RelativeLayout rl = (RelativeLayout) inflater.inflate(
                    R.layout.amazon_recycler_view_progress_bar, container, false);
            recyclerView = (RecyclerView) rl.findViewById(R.id.my_recycler_view);
            // The progress bar is looked up in the activity layout, so all pages share one bar.
            progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar);

            return rl;
        }

       

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            super.onActivityCreated(savedInstanceState);

            try {
				// Pages do not load in the "featured" category, and any exception thrown while
				// loading is printed rather than propagated.
				if(!"featured".equalsIgnoreCase(currentCategory)) {
					loadDeals();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
        	
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            String sourceUrl = departments[pageIndex];
			String[] splitSource = sourceUrl.split(";");
			String url = splitSource[1]; 

            List<HashMap<String,String>> deals =  dealCache.get(url);
            // A missing list, an index past the end, or an empty title or link all fall through to
            // the superclass.
            if(deals==null)
                return super.onContextItemSelected(item);


            int index = info.position;
            if(deals.size()<=index)
                return super.onContextItemSelected(item);

            HashMap<String,String> deal =  deals.get(index);
            if(deal==null)
                super.onContextItemSelected(item);

            String title = deal.get("title");
            String link = deal.get("link");
            String description = deal.get("description");

            if(title ==null || link==null || "".equals(link) || "".equals(title))
                return super.onContextItemSelected(item);

                switch (item.getItemId()) {
                    case 11: {

                        // Sharing happens only when the stored title matches the deal at this
                        // position; the text is the link, a newline, then the description.
                        if (item.getTitleCondensed().equals(title)) {
                            String content = link + "\n" + description;

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    title);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            startActivity(Intent.createChooser(sendIntent, "Share with"));

                        }
                    }
                }

            // The superclass result is returned after a share as well, so this method never claims
            // the event itself.
            return super.onContextItemSelected(item);
        }


    }

}
