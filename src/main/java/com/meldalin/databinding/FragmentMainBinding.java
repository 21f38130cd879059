/*
 * Binds the main fragment's layout. The constructor looks up the drawer, the navigation view, the
 * buttons, the banner list and the login area by id, pads the drawer's menu list, tags the root
 * and marks everything dirty. setViewModel, or setVariable, stores the MainViewModel and requests
 * a rebind. executeBindings then installs the menu and sign-out listeners, which ask the view
 * model for its navigator at click time. Pending work is tracked as bit flags in one long guarded
 * by the binding's own lock.
 */
package com.meldalin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.meldalin.BR;
import com.meldalin.R;
import com.meldalin.ui.main.MainNavigator;
import com.meldalin.ui.main.MainViewModel;

/**
 * Hand-written equivalent of what the data binding compiler would generate for
 * res/layout/fragment_main.xml with the variable "viewModel". The layout's click bindings:
 * btnProfile (the menu button) -> navigator.onMenuHandle(), txtSignOut -> navigator.onLogoutHandle().
 * btnScan, btnCurrentLocation, btnLogin and btnRegister get their clicks from MainFragment itself.
 */
public class FragmentMainBinding extends ViewDataBinding {
    @NonNull public final DrawerLayout drawerLayout;
    @NonNull public final NavigationView navigationView;
    @NonNull public final TextView txtVersionDetails;
    @NonNull public final TextView txtSignOut;
    @NonNull public final TextView btnScan;
    @NonNull public final TextView btnCurrentLocation;
    @NonNull public final TextView btnProfile;
    @NonNull public final TextView btnLogin;
    @NonNull public final TextView btnRegister;
    @NonNull public final RecyclerView bannerViewPager;
    @NonNull public final LinearLayout loginLayout;
    @Nullable private MainViewModel mViewModel;
    /**
     * Bit 0x1 means the view model was replaced and bit 0x2 means a full rebind was requested.
     * Zero means nothing is pending.
     */
    private long mDirtyFlags = 0;

    public FragmentMainBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        drawerLayout = root.findViewById(R.id.drawerLayout);
        navigationView = root.findViewById(R.id.navigationView);
        txtVersionDetails = root.findViewById(R.id.txtVersionDetails);
        txtSignOut = root.findViewById(R.id.txtSignOut);
        btnScan = root.findViewById(R.id.btnScan);
        btnCurrentLocation = root.findViewById(R.id.btnCurrentLocation);
        btnProfile = root.findViewById(R.id.btnProfile);
        btnLogin = root.findViewById(R.id.btnLogin);
        btnRegister = root.findViewById(R.id.btnRegister);
        bannerViewPager = root.findViewById(R.id.bannerViewPager);
        loginLayout = root.findViewById(R.id.loginLayout);
        // The drawer's footer (sign out, version) overlays the bottom of the menu list; the list
        // gets room below its last item so every item can be scrolled clear of the footer.
        View menuView = navigationView.getChildAt(0);
        // Applied only when the navigation view's first child is a RecyclerView. Otherwise the
        // menu keeps its padding.
        if (menuView instanceof RecyclerView) {
            // Converts 96 dp to pixels. For example, density 2.0 gives 192 px of bottom padding,
            // and the cast drops any fraction.
            int bottom = (int) (96 * root.getResources().getDisplayMetrics().density);
            ((RecyclerView) menuView).setClipToPadding(false);
            menuView.setPadding(menuView.getPaddingLeft(), menuView.getPaddingTop(),
                    menuView.getPaddingRight(), bottom);
        }
        // Tagging the root lets the data binding runtime find this binding again from the view.
        setRootTag(root);
        // Sets the full-rebind flag so the first executeBindings runs even if setViewModel is
        // never called. With no view model, that pass clears the two listeners.
        invalidateAll();
    }

    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_main, parent, attach);
    }

    public void setViewModel(@Nullable MainViewModel viewModel) {
        mViewModel = viewModel;
        // ORs the bit in rather than assigning it, so a pending full-rebind flag is kept.
        synchronized (this) { mDirtyFlags |= 0x1L; }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Nullable public MainViewModel getViewModel() { return mViewModel; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Other variable ids are declined with false. A value that is not a MainViewModel fails
        // the cast.
        if (BR.viewModel == variableId) { setViewModel((MainViewModel) variable); return true; }
        return false;
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs, which replaces a pending view-model flag. Both bits fall inside
        // the 0x3 mask, so the next pass does the same wiring either way.
        synchronized (this) { mDirtyFlags = 0x2L; }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) { return mDirtyFlags != 0; }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        // Flags are read and cleared together under the lock, so a change that arrives during this
        // pass sets fresh flags for the next one.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x3L) != 0) {
            final MainViewModel viewModel = mViewModel;
            if (viewModel == null) {
                btnProfile.setOnClickListener(null);
                txtSignOut.setOnClickListener(null);
            } else {
                btnProfile.setOnClickListener(v -> {
                    // The navigator is fetched on each click rather than at bind time, because the
                    // view model holds it weakly. A null navigator turns the click into a no-op.
                    MainNavigator navigator = viewModel.getNavigator();
                    if (navigator != null) navigator.onMenuHandle();
                });
                txtSignOut.setOnClickListener(v -> {
                    MainNavigator navigator = viewModel.getNavigator();
                    if (navigator != null) navigator.onLogoutHandle();
                });
            }
        }
    }
}
