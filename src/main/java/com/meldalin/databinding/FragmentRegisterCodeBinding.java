/*
 * Binds the registration code screen. It looks up the back and next controls, the resend link, a
 * text view, the code input and its input layout. It routes the three clicks to the
 * RegisterCodeViewModel. Setting the view model flags a change and requests a rebind.
 * executeBindings then installs lambdas that capture that view model, or clears the listeners when
 * it is null.
 */
package com.meldalin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.textfield.TextInputLayout;
import com.meldalin.BR;
import com.meldalin.R;
import com.meldalin.ui.register.code.RegisterCodeViewModel;

/**
 * Hand-written equivalent of what the data binding compiler would generate for
 * res/layout/fragment_register_code.xml with the variable "viewModel". The layout's click
 * bindings: imageView2 -> viewModel.onBackButtonClick(), imageView3 -> viewModel.onNextButtonClick(),
 * textView24 -> viewModel.onResendOtpClick().
 */
public class FragmentRegisterCodeBinding extends ViewDataBinding {
    @NonNull public final TextView imageView2;
    @NonNull public final TextView imageView3;
    @NonNull public final TextView textView24;
    @NonNull public final TextView textView5;
    @NonNull public final EditText etVerifyCode;
    @NonNull public final TextInputLayout tILPassword;
    @Nullable private RegisterCodeViewModel mViewModel;
    /**
     * 0x1 marks a new view model and 0x2 a full rebind. Either bit triggers the same listener
     * wiring.
     */
    private long mDirtyFlags = 0;

    public FragmentRegisterCodeBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        imageView2 = root.findViewById(R.id.imageView2);
        imageView3 = root.findViewById(R.id.imageView3);
        textView24 = root.findViewById(R.id.textView24);
        textView5 = root.findViewById(R.id.textView5);
        etVerifyCode = root.findViewById(R.id.etVerifyCode);
        tILPassword = root.findViewById(R.id.tILPassword);
        setRootTag(root);
        // Starts fully dirty so the first pass sets or clears all three listeners.
        invalidateAll();
    }

    @NonNull
    public static FragmentRegisterCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_register_code, parent, attach);
    }

    public void setViewModel(@Nullable RegisterCodeViewModel viewModel) {
        mViewModel = viewModel;
        // ORs the bit in so an earlier full-rebind request is not lost.
        synchronized (this) { mDirtyFlags |= 0x1L; }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Nullable public RegisterCodeViewModel getViewModel() { return mViewModel; }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for other ids so the caller can tell the variable was not taken. A value
        // of another type fails the cast.
        if (BR.viewModel == variableId) { setViewModel((RegisterCodeViewModel) variable); return true; }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) { mDirtyFlags = 0x2L; }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) { return mDirtyFlags != 0; }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never cause a rebind. Only
        // setViewModel and invalidateAll do.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirty;
        // Takes a snapshot of the flags and resets them under the lock. Any flag set after this
        // point waits for the next pass.
        synchronized (this) { dirty = mDirtyFlags; mDirtyFlags = 0; }
        if ((dirty & 0x3L) != 0) {
            // Copied to a final local so the lambdas keep this pass's view model. If setViewModel
            // later swaps it, the next pass rewires the listeners.
            final RegisterCodeViewModel viewModel = mViewModel;
            if (viewModel == null) {
                imageView2.setOnClickListener(null);
                imageView3.setOnClickListener(null);
                textView24.setOnClickListener(null);
            } else {
                imageView2.setOnClickListener(v -> viewModel.onBackButtonClick());
                imageView3.setOnClickListener(v -> viewModel.onNextButtonClick());
                textView24.setOnClickListener(v -> viewModel.onResendOtpClick());
            }
        }
    }
}
