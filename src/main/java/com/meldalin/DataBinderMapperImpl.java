/*
 * Maps the three data-bound fragment layouts to their binding classes for the data binding
 * runtime. getLayoutId turns a root view's layout tag into a layout id, and getDataBinder turns
 * that id into a binding built over the inflated view. An unknown layout or tag yields null or 0.
 */
package com.meldalin;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.meldalin.databinding.FragmentMainBinding;
import com.meldalin.databinding.FragmentRegisterCodeBinding;
import com.meldalin.databinding.FragmentRegisterPasswordBinding;
import java.util.ArrayList;
import java.util.List;

/** Hand-written mapper: layout id -> binding class. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each binding constructor looks up its views and marks itself fully dirty, so its click
        // listeners are set on the first executeBindings.
        if (layoutId == R.layout.fragment_main) return new FragmentMainBinding(component, view);
        if (layoutId == R.layout.fragment_register_code) return new FragmentRegisterCodeBinding(component, view);
        if (layoutId == R.layout.fragment_register_password) return new FragmentRegisterPasswordBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null; // only needed for <merge> root layouts
    }

    @Override
    public int getLayoutId(String tag) {
        // Tags are compared exactly, so any other layout name or suffix returns 0.
        if ("layout/fragment_main_0".equals(tag)) return R.layout.fragment_main;
        if ("layout/fragment_register_code_0".equals(tag)) return R.layout.fragment_register_code;
        if ("layout/fragment_register_password_0".equals(tag)) return R.layout.fragment_register_password;
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Only the two BR ids declared by the app are known, and any other id maps to null.
        switch (id) {
            case BR._all: return "_all";
            case BR.viewModel: return "viewModel";
            default: return null;
        }
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        return new ArrayList<>();
    }
}
