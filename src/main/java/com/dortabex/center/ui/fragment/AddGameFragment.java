/*
 * Shows installed apps that the user can add to or remove from InjectGameManager's game set, with
 * a header row on top. Each resume schedules loadData after 200 ms, and loadData starts a
 * LoadAppsTask. On the worker thread, loadInstalledApps builds a header row followed by app rows,
 * keeping only packages that are still installed. onPostExecute copies those rows into the shared
 * dataList 10 ms later and redraws the adapter, which holds the same list instance. Tapping a
 * row's button toggles that app in InjectGameManager and updates addedPackages. An add also
 * uploads the package name, and a PackageUninstallEvent is posted either way.
 */
package com.dortabex.center.ui.fragment;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortabex.center.R;
import com.dortabex.center.application.ServerConfig;
import com.dortabex.center.application.ZApplication;
import com.dortabex.center.bean.AppInfos;
import com.dortabex.center.bean.BaseResult;
import com.dortabex.center.bean.GeneralBean;
import com.dortabex.center.business.network.request.api.ApiConfig;
import com.dortabex.center.business.network.request.api.ResponseCallback;
import com.dortabex.center.business.network.storage.HttpUtils;
import com.dortabex.center.business.otto.AddGamePageBackEvent;
import com.dortabex.center.business.otto.BusProvider;
import com.dortabex.center.business.otto.PackageUninstallEvent;
import com.dortabex.center.common.bean.CommonItemType;
import com.dortabex.center.ui.adapter.AddGameAdapter;
import com.dortabex.center.ui.adapter.AddGameItemRenderer;
import com.dortabex.center.ui.adapter.AddGameViewHolder;
import com.dortabex.center.ui.fragment.base.BaseRecyclerFragment;
import com.dortabex.center.ui.inject.InjectGameManager;
import com.dortabex.center.ui.widget.AddGameItemView;
import com.dortabex.center.utils.AppUtils;
import com.dortabex.center.utils.KeyTemplateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddGameFragment extends BaseRecyclerFragment implements View.OnClickListener {
    /**
     * App rows from the last load, emptied and rebuilt on each loadInstalledApps call: added games
     * that are still installed come first, then the other installed apps.
     */
    private List<AppInfos> installedApps = new ArrayList<>();
    private AddGameAdapter adapter;
    /**
     * Package names currently marked as added. It is a synchronized list because loadInstalledApps
     * fills it on the task's worker thread while click handlers change it on the main thread.
     */
    private List<String> addedPackages = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Delegates to buildAdapter, which also stores the adapter in the field that bindView and
        // LoadAppsTask use.
        return this.buildAdapter();
    }

    public static AddGameFragment newInstance() {
        AddGameFragment f = new AddGameFragment(); return f;
    }

    @Override
    public void bindView(View rootView) {
        super.bindView(rootView);
        this.titleBarByText(KeyTemplateUtils.getString(R.string.add_local_game));
        // With pull disabled, the list reloads only through loadData, which onResume triggers.
        this.setPullEnabled(false);
        this.showSearchIcon(Boolean.valueOf(true), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageNavigator.openGameSearch(AddGameFragment.this.getActivity());
            }
        });
        // The renderer maps item type 2001 to the inflated header layout and 2002 to an
        // AddGameItemView; any other type yields a null view.
        this.adapter.setItemRenderer(new AddGameItemRenderer() {
            @Override
            public View createItemView(int itemType, ViewGroup parent) {
                View view = null;
                switch(itemType) {
                    case 2001:
                        // Inflating with a null root means the header's own root layout parameters
                        // are not applied.
                        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_addgame_head, (ViewGroup)null);
                        break;
                    case 2002:
                        view = new AddGameItemView(parent.getContext());
                }

                return view;
            }

            @Override
            public void onItemAttached(AddGameViewHolder holder, CommonItemType data, int position) {
            }

            @Override
            public void onBindItem(AddGameViewHolder holder, CommonItemType data, int position) {
                // These casts hold for rows of type 2002, which loadInstalledApps fills only with
                // AppInfos objects.
                final AddGameItemView itemView = (AddGameItemView)holder.itemView;
                final AppInfos appInfos = (AppInfos)data;
                itemView.setData(appInfos);
                // A new listener is set on every bind and replaces the one left by the view's
                // previous row.
                itemView.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The current state is read from the button label. If it equals the
                            // localized add string, the tap adds: InjectGameManager.addAppInfo,
                            // setAdd(true), the package is recorded and uploaded. Any other label
                            // takes the remove path.
                            if(itemView.addButton.getText().toString().equals(KeyTemplateUtils.getString(R.string.add))) {
                                InjectGameManager.getInstance().addAppInfo(appInfos.getApplicationInfo());
                                appInfos.setAdd(true);
                                addedPackages.add(appInfos.getApplicationInfo().packageName);
                                uploadLocalGame(appInfos.getApplicationInfo().packageName);
                            } else {
                                InjectGameManager.getInstance().removeAppInfo(appInfos.getApplicationInfo());
                                appInfos.setAdd(false);
                                addedPackages.remove(appInfos.getApplicationInfo().packageName);
                            }
                            // Redraws every row so each item view is bound again with the updated
                            // added flag.
                            adapter.notifyDataSetChanged();
                            // Posted for both add and remove, carrying the package name.
                            BusProvider.post(new PackageUninstallEvent(appInfos.getApplicationInfo().packageName));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    @Override
    protected void loadData() {
        (new LoadAppsTask()).execute(new String[0]);
    }

    @Override
    protected boolean useFirstHeader() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the list reflects changes made while the
        // page was hidden.
        ZApplication.runDelayed(new Runnable() {
            @Override
            public void run() {
                AddGameFragment.this.loadData();
            }
        }, 200L);
    }

    /**
     * Runs on the worker thread and returns the header plus app rows, or null when dataList is
     * null or any exception occurs; onPostExecute then leaves the shown list alone. Example: two
     * added games with one still installed, plus three installed local apps, give 1 header + 1 + 3
     * = 5 rows.
     */
    public List<AppInfos> loadInstalledApps() {
        List rows = new ArrayList();
        try {
            if(this.dataList == null) {
                return null;
            }

            // Both lists are cleared before rebuilding, so repeated loads from onResume never
            // duplicate entries. The rows are built apart from dataList, which the list shows.
            this.installedApps.clear();
            this.addedPackages.clear();
            if(this.dataList == null) {
                this.dataList = new ArrayList();
            }

            if(this.addedPackages == null) {
                this.addedPackages = new ArrayList();
            }

            if(this.installedApps == null) {
                this.installedApps = new ArrayList();
            }

            // Each entry maps a package name key to an ApplicationInfo. Every added game gets a
            // fresh AppInfos marked as added and row type 2002.
            Iterator addedIterator = InjectGameManager.getInstance().getMineGame().getInfos().entrySet().iterator();

            AppInfos appInfos;
            while(addedIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)addedIterator.next();
                appInfos = new AppInfos();
                appInfos.setAdd(true);
                appInfos.setRecItemType(2002);
                appInfos.setApplicationInfo((ApplicationInfo)entry.getValue());
                // The installed check uses the entry key, while addedPackages receives the value's
                // packageName.
                if(AppUtils.isAppInstalled(ZApplication.getAppContext(), (String)entry.getKey())) {
                    this.installedApps.add(appInfos);
                    this.addedPackages.add(((ApplicationInfo)entry.getValue()).packageName);
                }
            }

            // These AppInfos objects are reused as returned; only their row type is set here.
            List localGames = InjectGameManager.getInstance().getAppInfos();
            Iterator localIterator = localGames.iterator();

            while(localIterator.hasNext()) {
                appInfos = (AppInfos)localIterator.next();
                if(AppUtils.isAppInstalled(ZApplication.getAppContext(), appInfos.getApplicationInfo().packageName)) {
                    appInfos.setRecItemType(2002);
                    this.installedApps.add(appInfos);
                }
            }

            // Header row of type 2001, which the renderer turns into the inflated header layout.
            rows.add(new GeneralBean(2001));
            rows.addAll(this.installedApps);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return rows;
    }

    protected AddGameAdapter buildAdapter() {
        // The adapter is built over the same dataList instance, so a load copies its rows into
        // that list rather than assigning a new one.
        this.adapter = new AddGameAdapter(this.getActivity(), this.dataList);
        return this.adapter;
    }

    private void uploadLocalGame(String packageName) {
        // Appends the common params, then the device model, brand, app version name, device id,
        // system version and the package name, in that order.
        ApiConfig.RequestParams params = (new ApiConfig.RequestParams()).addCommonParams().add(com.dortabex.center.utils.DeviceInfoUtils.getModel()).add(com.dortabex.center.utils.DeviceInfoUtils.getBrand()).add(com.dortabex.center.utils.DeviceInfoUtils.getVersionName(ZApplication.getAppContext())).add(com.dortabex.center.utils.DeviceInfoUtils.getDeviceId(ZApplication.getAppContext())).add(com.dortabex.center.utils.DeviceInfoUtils.getSystemVersion()).add(packageName);
        // Builds the signed request URL for the localGame endpoint; the request key below is built
        // separately from the endpoint name.
        String paramsString = HttpUtils.buildSignedUrl(ServerConfig.getPubApiUrl(), "localGame", params);
        ApiConfig.RequestBuilder builder = new ApiConfig.RequestBuilder();
        // Both callbacks are empty, so the upload's outcome changes nothing on screen.
        builder.setKey(HttpUtils.buildUrl("localGame")).setUrl(paramsString).build().execute(new ResponseCallback<BaseResult>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(BaseResult object) {

            }

            @Override
            public void onSuccess(BaseResult object, boolean networkChanged) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is handled, and only while attached. The back event is posted before
        // onBackPressed runs.
        if(this.getActivity() != null) {
            if(v.getId() == R.id.ivBack) {
                BusProvider.post(new AddGamePageBackEvent());
                this.getActivity().onBackPressed();
            }

        }
    }

    public class LoadAppsTask extends AsyncTask<String, Integer, List<AppInfos>> {
        @Override
        protected List<AppInfos> doInBackground(String... params) {
            // Runs on the worker thread; the rows reach dataList on the main thread.
            List list = AddGameFragment.this.loadInstalledApps();
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(final List<AppInfos> result) {
            super.onPostExecute(result);
            // Checked here and again inside the runnable, because the fragment's list can be gone
            // by the time the delayed step runs.
            if(AddGameFragment.this.dataList == null) {
                return;
            }

            // After 10 ms the rows replace the list's, the content is shown and the adapter
            // redrawn.
            ZApplication.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null result from a failed load leaves the current rows in place.
                    if(AddGameFragment.this.dataList == null || result == null) {
                        return;
                    }
                    // Clearing and refilling the same instance keeps the adapter's reference to
                    // dataList valid.
                    AddGameFragment.this.dataList.clear();
                    AddGameFragment.this.dataList.addAll(result);
                    AddGameFragment.this.showContent();
                    AddGameFragment.this.adapter.notifyDataSetChanged();
                }
            }, 10L);
        }

        @Override
        protected void onProgressUpdate(Integer... result) {
            super.onProgressUpdate(result);
        }
    }
}
