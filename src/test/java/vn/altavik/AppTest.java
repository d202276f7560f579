/*
 * Robolectric tests that drive the whole question screen against a local HTTP server loaded from a
 * JSON data file. The server's address reaches HttpService through the server.url property. Each
 * test starts a fresh server and launches MainActivity, then keeps running the main looper until
 * replies arrive, because requests complete on other threads and post their results back. The
 * helpers find each answer's row through the answer id, which also serves as the view id, pick
 * answers and press the send menu item. The typed and scanned paths then go through the QR code
 * choice dialog.
 */
package vn.altavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.QuestionServer;
import vn.altavik.activities.MainActivity;
import vn.altavik.activities.ScannerActivity;
import vn.altavik.android.R;
import vn.altavik.fragments.DialogInputQrCode;
import vn.altavik.fragments.QuestionFragment;
import vn.altavik.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private QuestionServer server;
	private MainActivity activity;
	private QuestionFragment fragment;

	@Before
	public void startServer() throws Exception {
		server = new QuestionServer("stubs/server/questions.json");
		// Set before start(), so every request in the test reaches this server on its own free
		// port.
		System.setProperty("server.url", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		// MainActivity adds the fragment into android.R.id.content, so it is found there.
		fragment = (QuestionFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Runs the main looper until the toast or the answer shows (20 s at most). */
	private void waitFor(String toast, int answerId) throws InterruptedException {
		// Runs at most 1000 rounds of 20 ms each. row() passes an empty text and waitForToast
		// passes View.NO_ID, which findViewById never matches, so each caller waits on one
		// condition only.
		for(int i = 0; i < 1000 && !ShadowToast.showedToast(toast) && activity.findViewById(answerId) == null; i++){
			// Advancing the looper runs callbacks posted from the HTTP threads, and the real sleep
			// gives those threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private View row(int answerId) throws InterruptedException {
		waitFor("", answerId);
		// The answer's radio button sits in the RadioGroup inside its row, so going up two parents
		// reaches the row view.
		return (View) activity.findViewById(answerId).getParent().getParent();
	}

	private void waitForToast(String text) throws InterruptedException {
		waitFor(text, View.NO_ID);
		// Fails the test if the loop gave up before the toast appeared.
		assertTrue(ShadowToast.showedToast(text));
	}

	/**
	 * Waits for each answer's row before clicking its button, then triggers the send action.
	 * Called with no ids, it sends with nothing picked.
	 */
	private void pickAndSend(int... answerIds) throws Exception {
		for(int answerId : answerIds){
			row(answerId).findViewById(answerId).performClick();
		}
		shadowOf(activity).clickMenuItem(R.id.menu_send_answer);
	}

	@Test
	public void startShowsQuestions() throws Exception {
		start();
		// The loading dialog is already up before the questions arrive.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// In the data file, answer 11 belongs to question 1 and answers 21 and 22 belong to
		// question 2.
		View first = row(11);
		assertEquals("Which talk did you like best?", ((TextView) first.findViewById(R.id.tv_question)).getText().toString());
		assertEquals("Lan Nguyen", ((TextView) first.findViewById(R.id.tv_question_author)).getText().toString());
		assertEquals(2, ((RadioGroup) first.findViewById(R.id.rg_answers)).getChildCount());
		View second = row(21);
		assertEquals(View.GONE, second.findViewById(R.id.tv_question_author).getVisibility());
		assertEquals(3, ((RadioGroup) second.findViewById(R.id.rg_answers)).getChildCount());
	}

	@Test
	public void loadFailureKeepsEmptyRowAndPullDownLoadsAgain() throws Exception {
		// Stopping the server before start makes the first load fail.
		server.stop();
		start();
		waitForToast(activity.getString(R.string.get_question_error));
		ViewGroup list = (ViewGroup) activity.findViewById(android.R.id.list);
		assertEquals(activity.getString(R.string.no_question), ((TextView) list.getChildAt(1)).getText().toString());

		// Starts a new server on a new port and updates server.url. Since HttpService reads that
		// property on every call, the reload reaches the new server.
		startServer();
		// A downward drag on the question list from y 10 to y 1000, the pull-down gesture that
		// loads the questions again.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] ys = {10, 30, 40, 1000, 1000};
		for(int i = 0; i < actions.length; i++){
			activity.findViewById(R.id.lv_questions).dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, ys[i], 0));
		}
		// Passes once the reloaded first question's row appears.
		row(11);
	}

	@Test
	public void sendNeedsPicksAndSendsEachWithStoredCode() throws Exception {
		start();
		pickAndSend();
		waitForToast(activity.getString(R.string.error_must_answer));

		// With a code already stored, sending skips the QR code dialog, as the later send shows.
		PreferenceUtils.storeQrcode(activity, "ALICE-001");
		row(12).findViewById(12).performClick();
		// Recreating the activity checks that the fragment keeps the earlier pick and moves to the
		// new activity without leaving the loading dialog showing.
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment survives the recreation, so its activity is the new MainActivity.
		activity = (MainActivity) fragment.getActivity();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((RadioButton) row(12).findViewById(12)).isChecked());
		// The server keeps one answer per question per code, so the map below shows 11, not the
		// earlier 12, for question 1.
		pickAndSend(11, 22);
		waitForToast("Alice answered \"Android\"");
		waitForToast("Alice answered \"No\"");
		// The server's TreeMap orders the entries by question id, so this string is stable.
		assertEquals("{1=11, 2=22}", server.answers.get("ALICE-001").toString());

		server.stop();
		// With the server gone, the request fails and the general error toast shows.
		pickAndSend();
		waitForToast(activity.getString(R.string.general_error));
	}

	private void typeCode(String code) throws Exception {
		pickAndSend();
		// Item 1 of the QR code options opens the typing dialog. The idle lets that dialog
		// fragment attach before it is looked up.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		enterCode(fragment.getChildFragmentManager(), code);
	}

	private static void enterCode(FragmentManager manager, String code) {
		// Found by the tag that openQrCodeDialog gives the dialog.
		AlertDialog dialog = (AlertDialog) ((DialogInputQrCode) manager.findFragmentByTag("input-qrcode")).getDialog();
		((EditText) dialog.findViewById(R.id.et_qrcode_input)).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedCodeIsCheckedStoredAndSendsPicks() throws Exception {
		start();
		row(12).findViewById(12).performClick();
		typeCode("");
		waitForToast(activity.getString(R.string.qrcode_required));

		typeCode("NOBODY");
		waitForToast(activity.getString(R.string.qrcode_not_valid));
		// An unknown code is not stored.
		assertNull(PreferenceUtils.getQrCode(activity));

		// A known code is stored, and the pick 12 made before it is sent with it.
		typeCode("BOB-002");
		waitForToast("Bob answered \"Web\"");
		assertEquals("BOB-002", PreferenceUtils.getQrCode(activity));
		assertEquals("{1=12}", server.answers.get("BOB-002").toString());
		// No dialog, whether loading or input, is left open at the end.
		for(Dialog dialog : ShadowDialog.getShownDialogs()){
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void scannedCodeIsCheckedStoredAndSendsPicks() throws Exception {
		start();
		// Granted before the scanner starts, so its onCreate asks for nothing and surfaceCreated
		// opens the camera.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		pickAndSend(21);
		// Item 0 starts ScannerActivity for a result. The shadow only records that start, and its
		// intent is read on the next line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;

		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
		SurfaceHolder holder = ((SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getHolder();
		// The test fires surfaceCreated itself on every callback registered with the holder, and
		// that call starts the camera.
		for(SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()){
			callback.surfaceCreated(holder);
		}
		// The private camera field is read so that a frame can be fed to it.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("BOB-002", BarcodeFormat.QR_CODE, size.width, size.height);
		// A preview frame holds width*height luminance bytes plus half as many colour bytes; for
		// example, 640x480 gives 460800 bytes. Only the luminance part is filled below.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for(int i = 0; i < size.width * size.height; i++){
			// Filled row by row: byte i is pixel (i % width, i / width), with dark modules set to
			// 0 and light ones to 255.
			frame[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// A decoded frame finishes the scanner at once.
		assertTrue(scanner.isFinishing());

		// Delivers the scanner's result code and intent to MainActivity as the reply to the same
		// request intent.
		shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		waitForToast("Bob answered \"Yes\"");
		assertEquals("BOB-002", PreferenceUtils.getQrCode(activity));
		assertEquals("{2=21}", server.answers.get("BOB-002").toString());
	}

	/**
	 * Records what DialogInputQrCode passes to a host activity that implements its listener.
	 */
	public static class CodeActivity extends FragmentActivity implements DialogInputQrCode.OnInputQrCodeListener {
		String code;
		Bundle objectData;

		public void onInputFinished(String code, Bundle objectData) {
			this.code = code;
			this.objectData = objectData;
		}
	}

	@Test
	public void typedCodeReachesAnActivityListener() {
		CodeActivity host = Robolectric.setupActivity(CodeActivity.class);
		Bundle objectData = new Bundle();
		DialogInputQrCode.getInstance(host, objectData).show(host.getSupportFragmentManager(), "input-qrcode");
		shadowOf(Looper.getMainLooper()).idle();
		enterCode(host.getSupportFragmentManager(), "ALICE-001");
		assertEquals("ALICE-001", host.code);
		// The very same Bundle object comes back, not a copy.
		assertSame(objectData, host.objectData);
	}
}
