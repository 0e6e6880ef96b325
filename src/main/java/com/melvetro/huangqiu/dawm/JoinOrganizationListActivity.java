/*
 * Lists the organizations the server returns for the logged-in account and lets the user open one
 * or leave it. onCreate wires the views and starts the first load. Pulling the list reloads it
 * through the same loadMyOrganizations, with initialLoad telling the callbacks whether a pull
 * gesture must be finished. Each successful load replaces the shared organizations list and the
 * adapter. A tap opens OrganizationDetailActivity with that row's oid. A long press asks for
 * confirmation, then exitOrganization posts the leave request and removes the returned oid from
 * the shared list, with updateEmptyView keeping the placeholder in step.
 */
package com.melvetro.huangqiu.dawm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.adapter.OrganizationMemberAdapter;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.dawm.util.ChatDao;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.huangqiu.dawm.model.OrganizationModel;
import com.melvetro.huangqiu.widget.TwoButtonDialog;
import com.melvetro.huangqiu.widget.listview.PullToRefreshLayout;
import com.melvetro.huangqiu.widget.listview.PullableListView;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <Pre>
 * 用于显示与当前用户有关机构界面
 */
public class JoinOrganizationListActivity extends BaseActivity {
    
    private RelativeLayout backButton = null;
    private TextView titleView = null;

    private RelativeLayout loadingLayout = null;
    private View emptyView = null;
    private TextView emptyText = null;
    
    /**
     * Shared by loading, item clicks and exits. It is null until the first successful load,
     * replaced wholesale by each reload, and shrunk in place by exits.
     */
    private List<OrganizationModel> organizations = null;
    private OrganizationMemberAdapter adapter = null;
    private PullToRefreshLayout refreshLayout = null;
    private PullableListView listView = null;
    
    /**
     * True only for the load started in onCreate, which is covered by loadingLayout. The refresh
     * listener sets it false, so refreshFinish is only called for loads begun by a pull gesture.
     */
    private boolean initialLoad = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jion_organization_list_layout);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("加入的机构");
        backButton = (RelativeLayout) findViewById(R.id.titleLeftButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
        emptyView = findViewById(R.id.empty);
        emptyText = (TextView) findViewById(R.id.emptyText);
        emptyText.setText("你还未申请加入机构哦");
        listView = (PullableListView) findViewById(R.id.content_view);
        // Loading more is off because each reply carries the whole list and no paging values are
        // sent.
        listView.setCanLoadMore(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if(!ClickUtil.isFastDoubleClick()){
                    Intent intent = new Intent();
                    intent.setClass(JoinOrganizationListActivity.this, OrganizationDetailActivity.class);
                    // The row's oid is found by position in organizations, so the adapter must
                    // show that list in the same order with no extra rows before it.
                    intent.putExtra("oid", organizations.get(position).getOid());
                    startActivity(intent);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @SuppressWarnings("deprecation")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A confirmation dialog is shown first; the leave request is only sent from its
                // right button.
                TwoButtonDialog dialog = new TwoButtonDialog(JoinOrganizationListActivity.this, R.style.dialog, "退出会员", "您确定要退出会员吗？", 112);
                dialog.setOnRightButtonClickListener(new com.melvetro.huangqiu.widget.TwoButtonDialog.OnRightClickListener() {
                    
                    @Override
                    public void onRightClicked() {
                        if(!ClickUtil.isFastDoubleClick()){
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The request names the pressed organization and the current
                                // account. The list itself only changes after the server confirms.
                                jsonObject.put("oid", organizations.get(position).getOid());
                                jsonObject.put("acc", ChatDao.getLoginAccount());
                                exitOrganization(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                dialog.show();
                // Returning true consumes the long press, so the item click handler does not also
                // open the detail screen.
                return true;
            }
        });
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnListViewRefreshListener() {
            
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Marks this load as pull-driven so its callbacks close the refresh header.
                    JoinOrganizationListActivity.this.initialLoad = false;
                    jsonObject.put("acc", ChatDao.getLoginAccount());
                    loadMyOrganizations(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The full-screen loading overlay is only used for the first load. Every callback hides it
        // and reveals refreshLayout.
        loadingLayout.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            this.initialLoad = true;
            jsonObject.put("acc", ChatDao.getLoginAccount());
            loadMyOrganizations(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The caller must put acc into jsonObject. The request uses a 5000 ms timeout with no retry
     * and no progress dialog, since loadingLayout or the pull header already shows activity.
     */
    public void loadMyOrganizations(JSONObject jsonObject){
        JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/myOrganization.do", jsonObject, new Listener() {

            @Override
            public void onSuccess(Object o) {
                JSONObject response = (JSONObject) o;
                TrafficLogger.logTraffic("JoinOrganizationListActivity请求：刷新我加入的机构");
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                if(!JoinOrganizationListActivity.this.initialLoad){
                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
                try {
                    // On res "0" a fresh list is built and only then assigned, so a parse failure
                    // partway through keeps the previous list and adapter. Each entry needs oid,
                    // logo, name and type, or getString throws; status is optional, and optString
                    // yields "" when it is missing. Any other res changes nothing, not even the
                    // empty view.
                    if("0".equals(response.getString("res"))){
                        List<OrganizationModel> loaded = new ArrayList<OrganizationModel>();
                        JSONArray orgs = response.getJSONArray("list");
                        for(int i =0,len = orgs.length();i<len;i++){
                            JSONObject organ = orgs.getJSONObject(i);
                            OrganizationModel organization = new OrganizationModel();
                            organization.setOid(organ.getString("oid"));
                            organization.setLogo(organ.getString("logo"));
                            organization.setName(organ.getString("name"));
                            organization.setType(organ.getString("type"));
                            organization.setStatus(organ.optString("status"));
                            loaded.add(organization);
                        }
                        organizations = loaded;
                        // Each load installs a new adapter instead of updating the old one;
                        // exitOrganization later pushes changes to whichever adapter is current.
                        adapter = new OrganizationMemberAdapter(JoinOrganizationListActivity.this, organizations);
                        listView.setAdapter(adapter);
                        updateEmptyView();
                    }
                } catch (JSONException e) {
                    // After a parse failure the empty view is still refreshed, against whatever
                    // list was there before.
                    updateEmptyView();
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(NetroidError error) {
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                if(!JoinOrganizationListActivity.this.initialLoad){
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                }
                // A failed load keeps the previous list. The placeholder shows only if nothing has
                // loaded yet or the last list was empty.
                updateEmptyView();
            }
            @Override
            public void onCancel() {
                loadingLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                if(!JoinOrganizationListActivity.this.initialLoad){
                    // Cancelling closes the pull header with state 3 rather than SUCCEED or FAIL,
                    // and leaves the empty view unchanged.
                    refreshLayout.refreshFinish(3);
                }
            }
        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        jsonRequest.addHeader("Accept-Charset", "UTF-8");
        requestQueue.add(jsonRequest);
    }
    
    /**
     * Posts oid and acc. On res "0" it removes the first entry whose oid matches the oid echoed in
     * the reply, then hands the same list object to the adapter. For example, a list [A, B, C] and
     * a reply oid of B leave [A, C] with the placeholder still hidden. A reply oid matching
     * nothing leaves the list unchanged. Errors and cancels only dismiss the progress, with no
     * message.
     */
    public void exitOrganization(JSONObject jsonObject){
        JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10/DawmBaseServer/client/exitMerber.do", jsonObject, new Listener() {

            @Override
            public void onSuccess(Object o) {
                JSONObject response = (JSONObject) o;
                dismissProgress();
                try {
                    if("0".equals(response.getString("res"))){
                        String oid = response.getString("oid");
                        int size = organizations.size();
                        for(int i=0;i<size;i++){
                            if(oid.equals(organizations.get(i).getOid())){
                                organizations.remove(i);
                                // The break is required: removal shifts later entries down while
                                // size stays cached, so continuing the loop would read past the
                                // end.
                                break;
                            }
                        }
                        adapter.setOrganizations(organizations);
                        updateEmptyView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(NetroidError error) {
                dismissProgress();
            }
            @Override
            public void onCancel() {
                dismissProgress();
            }
        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        jsonRequest.addHeader("Accept-Charset", "UTF-8");
        requestQueue.add(jsonRequest);
        // The progress indicator is shown after queuing, and each of the three callbacks dismisses
        // it.
        showProgress(this, "");
    }
    
    /**
     * The placeholder is visible when no load has succeeded yet (null) or the list is empty, for
     * example after leaving the last organization.
     */
    private void updateEmptyView(){
        if(organizations==null || organizations.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Back always finishes, even while an exit request is in progress. The back key is never
     * passed on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
            finish();
            return false;
        default:
            break;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Stops the inherited request queue before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }
}
