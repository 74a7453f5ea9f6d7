/*
 * Asks the Play Age Signals service about the current user, then either lets startup continue
 * through a callback or blocks the app behind a dialog that exits it. checkUserStatus builds a
 * real or fake manager and sends one request. Its success listener maps the returned status to
 * either calling the callback or calling showAlertAppExit. isUnderThirteen supplies the age test
 * for the supervised cases. A failed request also continues, and any path that shows the dialog
 * never calls the callback.
 */
package com.renralia.joshige.common.agesignal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

/**
 * Age Signals API 利用クラス
 */
public class AgeSignalsService {

	/**
	 * Called only when the user may proceed; never called after an exit dialog is shown.
	 */
	public interface AgeSignalsCallback {
		void onCompleted();
	}

	// Age Signals 利用状況チェック
	public static void checkUserStatus(final Activity context,
									   final AgeSignalsCallback callback,
									   final boolean isFake) {

		// Life Cycle Test 用の Fakeライブラリ または 実機用のライブラリを生成する
		AgeSignalsManager ageSignalsManager = isFake
				? new FakeAgeSignalsManager()
				: AgeSignalsManagerFactory.create(context);

		// Seeds the fake so its next result is VERIFIED with a lower age of 13, so the request
		// completes as an allowed user without a device signal.
		if (ageSignalsManager instanceof FakeAgeSignalsManager) {
			((FakeAgeSignalsManager) ageSignalsManager).setNextAgeSignalsResult(
					AgeSignalsResult.builder().setUserStatus(AgeSignalsVerificationStatus.VERIFIED).setAgeLower(13).build()
			);
		}

		//Age Signals 利用状況取得要求
		Task<AgeSignalsResult> task = ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build());

		task.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
			@Override
			public void onSuccess(AgeSignalsResult result) {

				final Integer nullableUserStatus = result.userStatus();
				// A missing status is treated as VERIFIED, so the user proceeds.
				final int userStatus = nullableUserStatus != null ? nullableUserStatus : AgeSignalsVerificationStatus.VERIFIED;
				switch (userStatus) {
					case AgeSignalsVerificationStatus.VERIFIED:	// 確認済み
						break;
					case AgeSignalsVerificationStatus.SUPERVISED:	// 保護者による管理時
						// With ageLower 15 the test is false and the code breaks to the callback;
						// with 12 or null it shows the exit dialog.
						if (isUnderThirteen(result)) {
							showAlertAppExit(context, "App Unavailable", "Access must be granted in order to play this app.");
							return;
						}
						break;
					case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING:	// 保護機能が有効だがリクエスト保留中
					case AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_DENIED:	//保護機能が有効だがリクエストが拒否された
						// In both pending and denied cases, under 13 gets the access message and
						// 13 or older gets the consent message; neither calls the callback.
						if (isUnderThirteen(result)) {
							showAlertAppExit(context, "App Unavailable", "Access must be granted in order to play this app.");
							return;
						}
						showAlertAppExit(context, "Parental Consent Required", "In accordance with local laws, parental consent is required to use this app. Please ask your parent or guardian for approval.");
						return;
					case AgeSignalsVerificationStatus.UNKNOWN:	// 確認済みアカウントがない
						showAlertAppExit(context, "Unable to Verify Age", "Failed to retrieve user information. Local laws require valid age information to use this app. Please check your account settings to ensure age verification is complete.");
						return;
					// Any other status value is allowed through to the callback.
					default:
						break;
				}

				callback.onCompleted();
			}
		});

		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Age Signal 取得失敗時は 機能制限なし
				callback.onCompleted();
			}
		});
	}

	// 年齢下限が不明または13才未満なら true
	private static boolean isUnderThirteen(final AgeSignalsResult source) {
		final Integer ageLower = source.ageLower();
		// A null lower age counts as under thirteen, so a missing age blocks the user in the
		// supervised branches.
		return (ageLower == null || ageLower < 13);
	}

	private static void showAlertAppExit(final Activity context, final String title, final String message) {
		// setCancelable(false) stops back presses and outside taps from dismissing it, so the only
		// way out is the button that finishes the activity.
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("App Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.finish();
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}
}
