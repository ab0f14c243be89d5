/*
 * Builds a modal yes/no confirmation dialog from a custom layout, with an optional title, message
 * and button labels passed in the fragment's arguments Bundle. A static factory stores the texts
 * and records the callback, and onCreateDialog later reads the texts back, hides empty parts and
 * wires the buttons. Pressing yes or no dismisses the dialog and then notifies the recorded
 * listener, while the close button only dismisses it.
 */
package com.calverel.dialer.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ArrowKeyMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calverel.dialer.R;

@SuppressLint("InflateParams") 	
public class ConfirmationDialog extends DialogFragment {

    /**
     * Static, so every instance shares it: each newInstance call replaces it, and whichever dialog
     * is shown reports to the listener from the latest call.
     */
    private static ConfirmationDialogEventListener mListener = null;
    
	public interface ConfirmationDialogEventListener {
        public void onClickYesButton();
        public void onClickNoButton();
    }
	
	/**
	 * Puts empty button texts in the Bundle, which onCreateDialog treats as absent, so the
	 * layout's own button labels stay.
	 */
	public static ConfirmationDialog newInstance(String title, String msg, ConfirmationDialogEventListener listener) {
		mListener = listener;
		ConfirmationDialog frag = new ConfirmationDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		args.putString("yesBtnTxt", "");
		args.putString("noBtnTxt", "");
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Null or empty labels act like the shorter overload and keep the layout's labels.
	 */
	public static ConfirmationDialog newInstance(String title, String msg, String yesBtnText, String noButtonText, ConfirmationDialogEventListener listener) {
		mListener = listener;
		ConfirmationDialog frag = new ConfirmationDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		args.putString("yesBtnTxt", yesBtnText);
		args.putString("noBtnTxt", noButtonText);
		frag.setArguments(args);
		return frag;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String titleTxt = getArguments().getString("title");
		String msgTxt = getArguments().getString("msg");
		String yesBtnTxt = getArguments().getString("yesBtnTxt");
		String noBtnTxt = getArguments().getString("noBtnTxt");
		View dialogLayout = 
				getActivity().getLayoutInflater().inflate(R.layout.layout_confirmation_alert, null);
		// A null or empty title sets the title view to GONE, so it takes no space instead of
		// leaving a blank line.
		if(titleTxt!=null && titleTxt.length()>0) {
			dialogLayout.findViewById(R.id.titleText).setVisibility(View.VISIBLE);
			((TextView) dialogLayout.findViewById(R.id.titleText)).setText(titleTxt);
		} else {
			dialogLayout.findViewById(R.id.titleText).setVisibility(View.GONE);
		}
		if(yesBtnTxt!=null && yesBtnTxt.length()>0) {
			((Button)dialogLayout.findViewById(R.id.yesButton)).setText(yesBtnTxt);
		}
		if(noBtnTxt!=null && noBtnTxt.length()>0) {
			((Button)dialogLayout.findViewById(R.id.noButton)).setText(noBtnTxt);
		}
		if(msgTxt!=null && msgTxt.length()>0) {
			((TextView) dialogLayout.findViewById(R.id.messageText)).setText(msgTxt);
			dialogLayout.findViewById(R.id.messageText).setVisibility(View.VISIBLE);
		}else {
			dialogLayout.findViewById(R.id.messageText).setVisibility(View.GONE);
		}
		
		((TextView) dialogLayout.findViewById(R.id.messageText))
				.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		
		// The dialog is dismissed first, and the callback is skipped when no listener was given.
		dialogLayout.findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(mListener !=null) {
					mListener.onClickYesButton();
				}
			}
		});
		dialogLayout.findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(mListener !=null) {
					mListener.onClickNoButton();
				}
			}
		});
		
		// Closing this way, like cancelling with the back key, calls neither listener method.
		dialogLayout.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		Dialog dialog = new Dialog(getActivity());
		// The transparent window background lets only the inflated layout's own background show.
		dialog.getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
		dialog.setContentView(dialogLayout);
		// The back key cancels the dialog, but a touch outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
