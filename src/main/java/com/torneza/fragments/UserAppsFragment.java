/*
 * Lists one user's apps by calling users/apps.json with the device id, model and user id, adding
 * c=1 when type is 1. newInstance packs userId and type into the arguments along with the two
 * AppListFragment flags, and onCreate reads them back after the parent reads its own. After each
 * load the host activity, if it is a PositionListener, receives the type and the adapter's item
 * count.
 */
package com.torneza.fragments;

import android.os.Build;
import android.os.Bundle;

import com.torneza.R;
import com.torneza.utils.ApiRequest;
import com.torneza.utils.ApiPathRequest;
import com.torneza.utils.AppUtils;
import com.torneza.utils.HttpMethod;
import com.torneza.model.Account;
import com.torneza.widgets.PositionListener;

/**
 * Like AppListFragment, but always shows already installed apps
 * and uses a different endpoint.
 */
public final class UserAppsFragment extends AppListFragment {

    // 0 or 1; 1 adds the "c" parameter to the request
    private int type;
    // Id of the user whose apps are listed
    private String userId;

    /**
     * Use this factory rather than the constructor; without its arguments, type stays 0 and userId
     * stays null.
     */
    public static UserAppsFragment newInstance(String _userId, int _type) {
        UserAppsFragment fragment = new UserAppsFragment();
        Bundle args = new Bundle();
        // Read by AppListFragment.onCreate: the filter header, and installed apps start shown.
        args.putBoolean("hideAlreadyInstalledAppsToggleButton", true);
        args.putBoolean("showAlreadyInstalled", true);
        args.putInt("type", _type);
        args.putString("userId", _userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that AppListFragment reads its flags and registers its
        // receiver. A missing argument bundle throws, is swallowed, and leaves the defaults.
        super.onCreate(savedInstanceState);
        try {
            type = getArguments().getInt("type");
            userId = getArguments().getString("userId");
        } catch (Exception e) {
        }
    }

    @Override
    public final ApiRequest buildRequest() {
        ApiRequest request = null;
        // A type other than 0 or 1 leaves the request null, and null is returned.
        switch (type) {
            case 0:
                request = new ApiPathRequest(HttpMethod.GET, "users/apps.json").build();
                // Parameters are added to the already built ApiRequest, not to the path builder.
                request.addParam("imei", AppUtils.getDeviceId(getActivity()));
                request.addParam("model", Build.MODEL);
                request.addParam("id", userId);
                break;
            case 1:
                request = new ApiPathRequest(HttpMethod.GET, "users/apps.json").build();
                request.addParam("imei", AppUtils.getDeviceId(getActivity()));
                request.addParam("model", Build.MODEL);
                request.addParam("id", userId);
                request.addParam("c", "1");
                break;
        }
        return request;
    }

    @Override
    public final boolean showRetryButton() {
        return false;
    }

    @Override
    public final String getEmptyText() {
        // When the saved account reports zero friends, a separate message is chosen; with no saved
        // account the generic one is used.
        Account user = Account.load(getActivity());
        if (user != null && user.getFriendsCount() == 0)
            return getString(R.string.friends_apps_empty_list_and_no_friends);
        else
            return getString(R.string.friends_apps_empty_list);
    }

    @Override
    public final void onLoadComplete() {
        // The base empty-state update runs first. A host that is not a PositionListener throws
        // ClassCastException, which is caught and logged.
        super.onLoadComplete();
        try {
            final PositionListener listener = (PositionListener) getActivity();
            listener.onScrollPosition(type, listHelper.adapter.getCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
