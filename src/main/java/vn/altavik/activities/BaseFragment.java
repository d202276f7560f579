/*
 * Shared base for the app's fragments. It keeps one loading dialog that follows the fragment from
 * one activity to the next, shows long error toasts, and asks the user whether to scan or type a
 * QR code. openQrCodeDialog either starts ScannerActivity for a result or shows DialogInputQrCode
 * in the child fragment manager. In both cases it passes objectData along, so the caller gets that
 * bundle back together with the code.
 */
package vn.altavik.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import vn.altavik.android.R;
import vn.altavik.fragments.DialogInputQrCode;

public class BaseFragment extends Fragment {

	/**
	 * Null until the first showLoadingDialog call. It is kept across activity changes, so onStart
	 * can tell whether a load was still showing.
	 */
	private ProgressDialog loadingDialog;

	protected void showLoadingDialog() {
		// A retained fragment outlives its activity, and the dialog belongs to one activity.
		if(loadingDialog == null || loadingDialog.getOwnerActivity() != getActivity()){
			loadingDialog = new ProgressDialog(getActivity());
			// Recording the owner is what lets the check above spot a dialog built for an earlier
			// activity.
			loadingDialog.setOwnerActivity(getActivity());
			loadingDialog.setMessage(getString(R.string.loading));
		}
		loadingDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A retained fragment's request may outlive its activity: the new one shows the dialog too.
		if(loadingDialog != null && loadingDialog.isShowing()){
			// The owner no longer matches the new activity, so this call builds a fresh dialog for
			// it and shows that one.
			showLoadingDialog();
		}
	}

	protected void hideLoadingDialog() {
		// Does nothing if no dialog was ever shown.
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}

	protected void showErrorToast(int messageId) {
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
	}

	protected void showGeneralErrorToast() {
		showErrorToast(R.string.general_error);
	}

	/** A scanned code comes back to onActivityResult, a typed one to onInputFinished, with objectData. */
	protected void openQrCodeDialog(final Bundle objectData, final int requestCode) {
		new AlertDialog.Builder(getActivity()).setItems(R.array.qrcode_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 of R.array.qrcode_options means scanning, and any other item means
				// typing.
				if(which == 0){
					Intent intent = new Intent(getActivity(), ScannerActivity.class);
					intent.putExtra(ScannerActivity.EXTRA_OBJECT_DATA, objectData);
					startActivityForResult(intent, requestCode);
				}else{
					// The child fragment manager ties the input dialog to this fragment. The tag
					// "input-qrcode" is the one looked up to find it again.
					DialogInputQrCode.getInstance(getActivity(), objectData).show(getChildFragmentManager(), "input-qrcode");
				}
			}
		}).show();
	}
}
