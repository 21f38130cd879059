/*
 * Binds the password step of registration. It looks up the back and next controls, both password
 * inputs with their layouts, the terms checkbox, label and row, and the two subscription
 * checkboxes. Only the back and next clicks come from the binding, and they call the
 * RegisterPasswordViewModel captured at the last bind. The other views are public fields for the
 * fragment to read and wire itself.
 */
package com.meldalin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.textfield.TextInputLayout;
import com.meldalin.BR;
import com.meldalin.R;
import com.meldalin.ui.register.password.RegisterPasswordViewModel;
import com.meldalin.view.MultiClickTextView;

/**
 * Hand-written equivalent of what the data binding compiler would generate for
 * res/layout/fragment_register_password.xml with the variable "viewModel". The layout's click
 * bindings: imageView2 -> viewModel.onBackButtonClick(), imageView3 -> viewModel.onNextButtonClick().
 */
public class FragmentRegisterPasswordBinding extends ViewDataBinding {
    @NonNull public final TextView imageView2;
    @NonNull public final TextView imageView3;
    @NonNull public final CheckBox cbTermsCondition;
    @NonNull public final MultiClickTextView txtTermsCondition;
    @NonNull public final LinearLayout termsConditionLayout;
    @NonNull public final EditText etPassword;
    @NonNull public final EditText etConfirmPassword;
    @NonNull public final CheckBox cbMobileSubscription;
    @NonNull public final CheckBox cbEmailSubscription;
    @NonNull public final TextInputLayout tILPassword;
    @NonNull public final TextInputLayout tILConfirmPassword;
    @Nullable private RegisterPasswordViewModel mViewModel;
    /**
     * 0x1 means the view model was replaced and 0x2 means a full rebind. executeBindings acts when
     * either bit is set, so 0x1 and 0x2 together (0x3) still give a single wiring pass.
     */
    private long mDirtyFlags = 0;

    public FragmentRegisterPasswordBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        imageView2 = root.findViewById(R.id.imageView2);
        imageView3 = root.findViewById(R.id.imageView3);
        cbTermsCondition = root.findViewById(R.id.cbTermsCondition);
        txtTermsCondition = root.findViewById(R.id.txtTermsCondition);
        termsConditionLayout = root.findViewById(R.id.termsConditionLayout);
        etPassword = root.findViewById(R.id.etPassword);
        etConfirmPassword = root.findViewById(R.id.etConfirmPassword);
        cbMobileSubscription = root.findViewById(R.id.cbMobileSubscription);
        cbEmailSubscription = root.findViewById(R.id.cbEmailSubscription);
        tILPassword = root.findViewById(R.id.tILPassword);
        tILConfirmPassword = root.findViewById(R.id.tILConfirmPassword);
        setRootTag(root);
        // Marks a full rebind so the back and next listeners are set, or cleared, on the first
        // pass even without a view model.
        invalidateAll();
    }

    @NonNull
    public static FragmentRegisterPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_register_password, parent, attach);
    }

    public void setViewModel(@Nullable RegisterPasswordViewModel viewModel) {
        mViewModel = viewModel;
        // ORs the bit in so an earlier full-rebind request is not lost.
        synchronized (this) { mDirtyFlags |= 0x1L; }
        // Tells registered property-change callbacks of this binding that the viewModel variable
        // changed, before the rebind is scheduled.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Nullable public RegisterPasswordViewModel getViewModel() { return mViewModel; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Ids other than viewModel are declined with false. A value of another type fails the
        // cast.
        if (BR.viewModel == variableId) { setViewModel((RegisterPasswordViewModel) variable); return true; }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) { mDirtyFlags = 0x2L; }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction until the first executeBindings clears the flags.
        synchronized (this) { return mDirtyFlags != 0; }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so only the two setters trigger rebinding.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        // Reads and clears the flags together under the lock, so a concurrent setViewModel
        // schedules its own pass instead of being swallowed.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x3L) != 0) {
            final RegisterPasswordViewModel viewModel = mViewModel;
            // A null view model removes both listeners, so taps on back and next then do nothing.
            if (viewModel == null) {
                imageView2.setOnClickListener(null);
                imageView3.setOnClickListener(null);
            } else {
                imageView2.setOnClickListener(v -> viewModel.onBackButtonClick());
                imageView3.setOnClickListener(v -> viewModel.onNextButtonClick());
            }
        }
    }
}
