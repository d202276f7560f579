/*
 * Shows a dialog with one text field for typing a QR code and hands the typed text, together with
 * a Bundle the caller supplied, to a listener. getInstance stores that Bundle in the fragment
 * arguments, and onCreateDialog reads it back and passes it on unchanged when Save is pressed. The
 * listener is chosen in onAttach and cleared in onDetach, so a Save while detached reaches no one.
 * Input that fails MiscUtils.isNotEmpty shows a toast instead of calling the listener.
 */
package vn.altavik.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import vn.altavik.android.R;
import vn.altavik.utils.MiscUtils;

public class DialogInputQrCode extends DialogFragment{
	
	private static final String EXTRA_OBJECT_DATA = "extra-object-data";

	/**
	 * Wraps objectData in a new arguments Bundle, so it survives fragment recreation and is still
	 * there when onCreateDialog runs; the context parameter is not read.
	 */
	public static DialogInputQrCode getInstance(final Context context, Bundle objectData) {
        final DialogInputQrCode dialogFragment = new DialogInputQrCode();
        final Bundle arguments = new Bundle();
        arguments.putBundle(EXTRA_OBJECT_DATA, objectData);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
	}
	
	/**
	 * Set when onCreateDialog inflates the layout and read by the Save click handler, so it
	 * belongs to the dialog currently shown.
	 */
	private EditText editTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained, so on recreation a new dialog builds a new editTextView
		// rather than keeping a reference into an old view tree.
		setRetainInstance(false);
	}
	
	private OnInputQrCodeListener listener;
	public interface OnInputQrCodeListener{
		void onInputFinished(String code, Bundle objectData);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof OnInputQrCodeListener){
			listener = (OnInputQrCodeListener) activity;
		}
		// This check runs after the activity check, so a parent fragment that implements the
		// listener takes priority over the activity.
		if(getParentFragment() != null && getParentFragment() instanceof OnInputQrCodeListener){
			listener = (OnInputQrCodeListener) getParentFragment();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference stops a later Save from calling back into a host that is gone.
		listener = null;
	}
	
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Bundle args = getArguments();
		final Dialog dialog;
		// Without arguments, for example when the fragment was built without getInstance, the
		// input view and buttons are skipped and the default dialog is used.
		if(args != null){
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.dialog_input_qrcode, null);
			editTextView = (EditText) view.findViewById(R.id.et_qrcode_input);
			final Bundle objectData = args.getBundle(EXTRA_OBJECT_DATA);
			builder.setTitle(R.string.dialog_info_title).setMessage(R.string.input_qr_code_hint).setView(view).setPositiveButton(
                    R.string.save_action, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	String inputtedQrCode = editTextView.getText().toString();
                        	if(MiscUtils.isNotEmpty(inputtedQrCode)){
                        		if(listener != null){
                        			// objectData comes back exactly as the caller packed it, so
                        			// the listener can resume whatever action asked for the code.
                        			listener.onInputFinished(inputtedQrCode, objectData);
                        		}
                        		dialog.dismiss();
                        	}else{
                            	Toast.makeText(getActivity(), getString(R.string.qrcode_required), Toast.LENGTH_LONG).show();
                        	}
                        }
                    }).setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
			dialog = builder.create();
		}else{
			dialog = super.onCreateDialog(savedInstanceState);
		}
		return dialog;
	}
}
