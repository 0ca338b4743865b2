/*
 * Shows a paged story playlist in a pull-to-refresh list, fetched by POST from a URL built from
 * openUrl and openParams, and hands each non-empty parsed list to the shared PlayerManager. On
 * resume, a cached first-page response keyed by openParams is parsed at once, and page 1 is
 * fetched over the network unless the cached timestamp is under 180 seconds old. Pulling from the
 * end asks for the next page when the server reported more; any other pull reloads from page 1
 * with the current item count. parseResult keeps storyList, the adapter and the player queue in
 * step, and successful page-1 responses are cached with a seconds timestamp.
 */
package com.calvetix.kaishutraditional.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvetix.kaishutraditional.MyApplication;
import com.calvetix.kaishutraditional.R;
import com.calvetix.kaishutraditional.model.StoryBean;
import com.calvetix.kaishutraditional.play.PlayerManager;
import com.calvetix.kaishutraditional.tools.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayListFragment extends Fragment {
    private Context context;
    private PullToRefreshListView listView;
    private PlayListAdapter adapter;
    MyApplication application;
    PlayerManager playerManager;

    public ArrayList<StoryBean> storyList;
    /**
     * Number of pages already loaded, counted in units of defaultPageSize.
     */
    private int currentPageIndex;
    /**
     * Item count used when reloading from page 1, so one request refetches everything currently
     * shown.
     */
    private int currentPageSize;
    private int defaultPageSize;
    /**
     * The server's "more" flag from the last parse; pulling from the end moves forward a page only
     * while it is true.
     */
    private boolean moreFlag;

    private String openUrl;
    private String openParams;

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getOpenParams() {
        return openParams;
    }

    public void setOpenParams(String openParams) {
        this.openParams = openParams;
    }

    public PlayListFragment() {
    }

    public PlayListFragment(String openUrl, String openParams) {
        this.openUrl = openUrl;
        this.openParams = openParams;
    }

     @Override
     public void onAttach(Activity inputActivity) {
     super.onAttach(inputActivity);
     // onAttach runs before onCreate and onResume, so application and playerManager are set before
     // updateData or loadPage use them.
     application= (MyApplication) getActivity().getApplication();
     playerManager = PlayerManager.getInstance(application.getApplicationContext());
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPageIndex = 1;
        currentPageSize = 10;
        defaultPageSize = 10;
        // With moreFlag false, a first pull from the end reloads page 1 rather than asking for
        // page 2.
        moreFlag = false;
        storyList = new ArrayList<StoryBean>();
        context = getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_playlist, container, false);

        // The hosting activity must be a PlayerActivity, or this cast throws.
        PlayerActivity activity = (PlayerActivity)getActivity();
        adapter = new PlayListAdapter(activity);

        listView = (PullToRefreshListView)view.findViewById(R.id.playlist);
        listView.setAdapter(adapter);
        listView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
        listView.getLoadingLayoutProxy().setPullLabel("准备加载");
        listView.getLoadingLayoutProxy().setReleaseLabel("释放以加载");

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listView) {
                PullToRefreshBase.Mode refreshMode = listView.getCurrentMode();

                // A pull from the end when moreFlag is false falls to the else branch: with 25
                // items shown it calls loadPage(1, 25).
                if( PullToRefreshBase.Mode.PULL_FROM_END == refreshMode && moreFlag ) {
                    loadPage(currentPageIndex+1, defaultPageSize);
                }
                else {
                    loadPage(1, currentPageSize);
                }
            }
        });

        return view;
    }

    /**
     * Expects result.view_content holding "more" and show_data.media_list. An empty media_list
     * only updates moreFlag and leaves the list, page index and player queue as they were. Page 1
     * replaces the list; other pages append to it.
     */
    private void parseResult(JSONObject response, int pageIndex) {
        try {
            JSONObject resultObj = response.getJSONObject("result").getJSONObject("view_content");
            moreFlag = resultObj.getBoolean("more");

            JSONObject showdata = resultObj.getJSONObject("show_data");
            JSONArray mediaList = showdata.getJSONArray("media_list");

            if(mediaList.length() > 0) {
                if(1 == pageIndex) {
                    storyList.clear();
                    adapter.notifyDataSetChanged();
                }

                for(int i = 0; i < mediaList.length(); ++i) {
                    JSONObject mediaObj = mediaList.getJSONObject(i);

                    // Each media object is mapped field by field onto StoryBean through Gson.
                    Gson gson = new Gson();
                    StoryBean story = gson.fromJson(mediaObj.toString(), StoryBean.class);

                    storyList.add(story);
                }

                adapter.notifyDataSetChanged();
                // Counted in pages of defaultPageSize, so after a reload of 30 items as page 1 the
                // next pull from the end asks for page 4.
                currentPageIndex = (storyList.size() + defaultPageSize - 1) / defaultPageSize;

                playerManager.setPlayList(storyList);
                playerManager.setAItemInList(0);
                // Storing the total count means a later reload from page 1 fetches all items
                // shown, not just the first ten.
                currentPageSize = storyList.size();
                update();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void update(String url, String param) {
        openUrl = url;
        openParams = param;
    }

    /**
     * Marks the player's current story in the adapter when there is one, then hands the adapter
     * the list.
     */
    public void update() {
        if(null != playerManager) {
            StoryBean playingStory = playerManager.getCurrentStory();
            if(null != playingStory) {
                adapter.setStoryId(playingStory.getId());
            }
        }

        adapter.setStoryList(storyList);
        adapter.notifyDataSetChanged();
    }

    public void loadPage(final int pageIndex, int pageSize) {
        // Captures openParams at request time so the cache keys written on success match the
        // request, even if update(url, param) changes openParams before the response arrives.
        final String params = openParams;

        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("page_num", pageIndex);
            paramObj.put("page_size", pageSize);
            paramObj.put("open_params", openParams);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(paramObj.toString());

        String url = application.getDataUrl(openUrl);
        RestClient.post(getActivity().getApplicationContext(), url, paramObj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = 0;
                try {
                    code = response.getInt("code");
                    System.out.println(response);
                    // This is the "code" field in the response body, not the HTTP status; any
                    // other value shows the server's "msg" text.
                    if(200 == code) {
                        parseResult(response, pageIndex);

                        // Only page 1 is cached, because updateData parses the cached response as
                        // page 1.
                        if(1 == pageIndex) {
                            application.saveRawData("playlist" + params, response.toString());

                            Date curDate = new Date();
                            // Seconds since the epoch as a decimal string, read back and compared
                            // by updateData.
                            String curDateStr = String.valueOf(curDate.getTime() / 1000);
                            application.saveRawData("playlist_update" + params, curDateStr);
                        }
                    }
                    else {
                        String msg = response.getString("msg");

                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after any JSON error too, so the refresh indicator always stops after a
                // successful HTTP reply.
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(context, "网络问题,请稍后重试", Toast.LENGTH_SHORT).show();
                // Stops the refresh indicator on network failure as well, leaving the shown list
                // unchanged.
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("PlayListFragment");
        // update runs as well because parseResult calls it only for a non-empty list, so the
        // adapter is refreshed even with no cache.
        updateData();
        update();
    }

    public void updateData() {
        String key = "playlist" + openParams;
        String rawStr = application.getRawData(key);
        boolean needUpdate = true;

        // With no cached list, needUpdate stays true and page 1 is fetched.
        if( rawStr.length() > 0 ) {
            try {
                JSONObject rawJSObj = new JSONObject(rawStr);
                parseResult(rawJSObj, 1);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            key = "playlist_update" + openParams;
            rawStr = application.getRawData(key);

            // A cached list without a saved timestamp still triggers a fetch.
            if( rawStr.length() > 0 ) {
                // Example: saved 1000 and now 1100 gives 100, so no fetch; now 1200 gives 200, so
                // the list is reloaded.
                long lastUpdatetime = Integer.parseInt(rawStr);
                Date curDate = new Date();
                long curTime = curDate.getTime()/1000;

                // cached list is considered fresh for 180 seconds
                if( curTime - lastUpdatetime < 180L ) {
                    needUpdate = false;
                }
            }
        }

        if( needUpdate ) {
            currentPageIndex = 1;
            // After parsing the cache, currentPageSize equals the cached item count, so the reload
            // covers the same number of items.
            loadPage(currentPageIndex, currentPageSize);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session opened in onResume.
        MobclickAgent.onPageEnd("PlayListFragment");
    }
}
