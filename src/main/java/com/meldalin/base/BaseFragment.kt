package com.meldalin.base

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the data-bound screens. Subclasses name their layout, the binding variable that
 * receives the view model, and whether the status bar stays visible.
 */
abstract class BaseFragment<B : ViewDataBinding, V : BaseViewModel<*>> : Fragment() {

    abstract val viewModel: V

    abstract val bindingVariable: Int

    abstract val layoutId: Int

    abstract val isStatusBar: Boolean

    /** Set in onCreateView. */
    lateinit var viewDataBinding: B

    /** The host activity, or null while the fragment is not attached. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

    @Suppress("DEPRECATION")
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewDataBinding = DataBindingUtil.inflate(inflater, layoutId, container, false)
        viewDataBinding.setVariable(bindingVariable, viewModel)
        viewDataBinding.lifecycleOwner = viewLifecycleOwner
        viewDataBinding.executePendingBindings()
        return viewDataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.window?.let { window ->
            if (isStatusBar) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    override fun onDestroyView() {
        hideLoading()
        super.onDestroyView()
    }

    /** Shows [message] in a Toast. */
    fun handleError(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }

    /** Shows a non-cancelable spinner until [hideLoading]. */
    @Suppress("DEPRECATION")
    fun showLoading() {
        val context = context ?: return
        if (progressDialog?.isShowing == true) return
        progressDialog = ProgressDialog(context).apply {
            isIndeterminate = true
            setCancelable(false)
            show()
        }
    }

    fun hideLoading() {
        progressDialog?.let { if (it.isShowing) it.dismiss() }
        progressDialog = null
    }

    /**
     * Shows a non-cancelable dialog. With only [okLabel], [onClick] runs on that button. With
     * [cancelLabel], the [okLabel] button just closes the dialog and [onClick] runs on the
     * [cancelLabel] (action) button.
     */
    fun onShowDialog(
        title: String,
        message: String,
        okLabel: String,
        cancelLabel: String? = null,
        onClick: (DialogInterface) -> Unit = {}
    ) {
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
        if (cancelLabel == null) {
            builder.setPositiveButton(okLabel) { dialog, _ ->
                dialog.dismiss()
                onClick(dialog)
            }
        } else {
            builder.setNegativeButton(okLabel) { dialog, _ -> dialog.dismiss() }
            builder.setPositiveButton(cancelLabel) { dialog, _ ->
                dialog.dismiss()
                onClick(dialog)
            }
        }
        builder.show()
    }
}
