/*
 * Checks an app against a stored check value and, on a mismatch, tells the user and ends the
 * process. verifyApp reads the check value from a static field via reflection, and skips checking
 * when that value is empty or debug sync is on. checkSignature hashes the fields chosen by the
 * value's first digit and compares the result. On failure showFailureTips picks a message and
 * showAlert shows a modal dialog whose only button kills the process.
 */
package io.dcloud.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dcloud.android.widget.dialog.DCloudAlertDialog;

import io.dcloud.base.R;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.LoadAppUtils;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.ReflectUtils;

import java.util.Locale;

public class AppSignatureVerifier {
    public static String appIdKey = "appid";

    public static void verifyApp(Activity activity, IApp mIApp) {
        String channel = null;
        String channelString = AndroidResources.getMetaValue("DCLOUD_STREAMAPP_CHANNEL");
        if (!TextUtils.isEmpty(channelString) && channelString != null) {
            String[] ss = channelString.split("\\|");
            // The channel is the third "|"-separated part of the meta value, joined by "|" to the
            // decoded string; with fewer than three parts it stays null.
            channel = ss.length <= 2 ? null : ss[2] +"|"+ mIApp.getConfusionMgr().decodeString(mIApp.getConfusionMgr().getODS(),true,50);
        }
        String value = "";
        try {
            // Any exception while reading the field leaves value empty, which makes verifyApp
            // return without checking.
            Object issueLodaInfo = ReflectUtils.getStaticObjectField(activity.getPackageName() + mIApp.getConfusionMgr().decryptStr("&J}adlKgfnao"), mIApp.getConfusionMgr().decryptStr("GIC"));
            value = issueLodaInfo.toString();
        } catch (Exception e) {
        }
        if (BaseInfo.SyncDebug || TextUtils.isEmpty(value)
                || checkSignature(activity, mIApp.obtainAppId(), LoadAppUtils.getAppSignatureSHA1(activity), value, channel)) {
            return;
        }
        // Reached only when the check failed; the failure dialog may already be showing.
        mIApp.setStatus((byte) 3);
    }

    private static boolean checkSignature(Context context, String appid,
                                          String selfSHA1, String checkValue, String channel) {
        String packageName = context.getPackageName().toLowerCase(Locale.ENGLISH);
        boolean result = false;
        String sign = "";
        try {
            String mulkey = "|";
            // The first character must be a digit whose value is a bit mask: 1 adds the appid, 2
            // the package name, 4 the SHA1. For "5…" the key is |appid||sha1|channel, and a null
            // channel is appended as the text null.
            int firstChar = checkValue.charAt(0) - 48;
            mulkey += ((firstChar & 1) == 1 ? appid : "") + "|"
                    + ((firstChar & 1 << 1) == 1 << 1 ? packageName : "") + "|"
                    + ((firstChar & 1 << 2) == 1 << 2 ? selfSHA1 : "") + "|"
                    + channel;
            sign = firstChar + Md5Utils.md5(mulkey);
            // The expected value is the mask digit followed by the lowercased MD5 of the key. Any
            // exception, such as from an empty check value, leaves result false.
            result = checkValue.equals(sign.toLowerCase(Locale.ENGLISH));
            if (!result) {
                showFailureTips(firstChar, context);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static void showFailureTips(int firstChar, Context context) {
        String showTaiBingTips = "";
        // Only the low three bits are read, so a mask of 0 or 8 kills the process silently and a
        // mask of 7 uses the all-fields message.
        boolean bAppid = (firstChar & 1) == 1, bPackageName = (firstChar & 1 << 1) == 1 << 1, bSelfSHA1 = (firstChar & 1 << 2) == 1 << 2;
        if (!bAppid && !bPackageName && !bSelfSHA1) {
            //不做任何显示,直接杀掉进程退出。
            Process.killProcess(Process.myPid());
        } else if (bAppid && bPackageName && bSelfSHA1) {
            showTaiBingTips = context.getString(R.string.dcloud_onlone_fail_tips_all);
        } else {
            showTaiBingTips = context.getString(R.string.dcloud_onlone_fail_tips);
            String packagename = context.getString(R.string.dcloud_tips_package_name), certificate = context.getString(R.string.dcloud_tips_certificate);
            String strFail = "";
            if (bAppid) {
                strFail = appIdKey + "、";
            }
            if (bPackageName) {
                strFail += packagename + "、";
            }
            if (bSelfSHA1) {
                strFail += certificate + "、";
            }
            // Drops the trailing separator, so bits 1 and 4 give appid、 followed by the
            // certificate label before it is formatted into the message.
            strFail = strFail.substring(0, strFail.length() - 1);
            showTaiBingTips = String.format(showTaiBingTips, strFail);
        }
        showAlert(context, showTaiBingTips);
    }

    public static void showAlert(Context context, String tips) {
        try {
            int theme = -998;
            boolean bAppDarkMode = AppRuntime.getAppDarkMode(context);
            if (bAppDarkMode) {
                theme = -999;
            }
            AlertDialog mAlertDialog = new DCloudAlertDialog(context, theme, true);
            mAlertDialog.setTitle(tips);
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(android.R.string.ok), (dialog, which) -> Process.killProcess(Process.myPid()));
            // Returning true for the back key consumes it. Together with the non-cancelable
            // settings, this makes the OK button, which kills the process, the only way out.
            mAlertDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);//拦截返回键
            mAlertDialog.setCancelable(false);//点击其他区域 不可dismiss
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
