/*
 * Runs the verification step of a forgotten-password flow: it checks a typed phone number, asks
 * the server to send a code to it, then submits the phone number and code for checking. A
 * successful check passes the phone number to the host ForgetValidateActivity's showResetPassword.
 * The host activity does all the wider UI work: back navigation, toasts, the progress dialog and
 * the shared request queue. The requestQueue field is filled only in onActivityCreated, and both
 * click handlers depend on it. The phoneNumber field is rewritten on every click and read again
 * when a verify response arrives. The countdown timer started after a successful code request is
 * cancelled in onDestroyView.
 */
package com.melvetro.huangqiu.dawm.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetro.huangqiu.dawm.ForgetValidateActivity;
import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.util.ClickUtil;
import com.melvetro.network.netroid.request.JsonObjectRequest;
import com.melvetro.network.netroid.DefaultRetryPolicy;
import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.NetroidError;
import com.melvetro.network.netroid.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码时验证手机号码、获取并校验验证码的Fragment
 */
public final class ForgetValidateFragment extends Fragment {
    private RelativeLayout titleLeftLayout = null;// 返回按钮
    private TextView titleView = null;// 标题

    /**
     * Package-private, like getCodeButton. The countdown callbacks disable it so the number cannot
     * be edited while a code is pending.
     */
    EditText phoneInput = null;// 手机输入框
    private EditText codeInput = null;// 验证码输入框
    Button getCodeButton = null;// 获取验证码按钮

    private Button nextButton = null;// 下一步按钮

    /**
     * Created only when the code request returns res "0". It is kept here so onDestroyView can
     * cancel it.
     */
    CountDownTimer countDownTimer = null;// 计时器

    /**
     * Assigned the trimmed input at the start of each click, before validation. Because of that, a
     * callback sees whatever the latest click wrote, not necessarily the number that was sent.
     */
    String phoneNumber = "";// 用户注册手机号码

    /**
     * Null until onActivityCreated copies it from the host activity.
     */
    private RequestQueue requestQueue;// 网络请求队列

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.regist_validate_code_layout,
                container, false);
        // 返回按钮
        titleLeftLayout = (RelativeLayout) view
                .findViewById(R.id.titleLeftButton);
        titleLeftLayout.setVisibility(View.VISIBLE);
        titleLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that ClickUtil.isFastDoubleClick rejects are ignored, so a quick double tap
                // does not call goBack twice. The same guard wraps both other buttons.
                if (!ClickUtil.isFastDoubleClick()) {
                    ((ForgetValidateActivity) getActivity()).goBack();
                }
            }
        });
        // 标题
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText("密码验证");

        phoneInput = (EditText) view.findViewById(R.id.inputPhone);
        codeInput = (EditText) view.findViewById(R.id.checkCode);
        getCodeButton = (Button) view.findViewById(R.id.codeButton);
        // 获取验证码按钮
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtil.isFastDoubleClick()) {
                    // Trimming means input made only of spaces counts as empty and gets the
                    // "cannot be empty" toast.
                    phoneNumber = phoneInput.getText().toString().trim();
                    if (phoneNumber.equals("")) {
                        ((ForgetValidateActivity) getActivity()).showToast(
                                getActivity(),
                                "手机号不能为空");
                    } else {
                        // The format check is done entirely by ClickUtil.isPhoneNumber; a failed
                        // check stops here and no request is sent.
                        if (!(ClickUtil.isPhoneNumber(phoneNumber))) {
                            ((ForgetValidateActivity) getActivity()).showToast(
                                    getActivity(),
                                    "请输入正确的手机号");
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // The request body carries the account under "acc" and a fixed
                                // "type" of 1; the verify request below sends the same type.
                                jsonObject.put("acc", phoneNumber);
                                jsonObject.put("type", 1);
                                JsonObjectRequest request = new JsonObjectRequest(
                                        "http://203.0.113.10/BaseServer/client/getValidateCode.do",
                                        jsonObject,
                                        new Listener() {
                                            @Override
                                            public void onSuccess(Object response) {
                                                JSONObject jsonObject = (JSONObject) response;
                                                // getActivity returns null once the fragment is
                                                // detached, for example if the user left before the
                                                // response came back. Returning early avoids casting
                                                // and calling on null.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                ((ForgetValidateActivity) getActivity())
                                                        .dismissProgress();
                                                try {
                                                    String res = jsonObject
                                                            .getString("res");
                                                    // A res of "0" starts the countdown, "1" shows the
                                                    // not-registered toast, and any other value,
                                                    // including a missing-but-parsable one, shows the
                                                    // generic failure toast.
                                                    if ("0".equals(res)) {
                                                        // The timer runs for 60 000 ms with a 1000 ms
                                                        // interval. With millisUntilFinished at 59 999,
                                                        // integer division gives 59, so the label reads
                                                        // "重新获取（59）".
                                                        countDownTimer = new CountDownTimer(
                                                                60 * 1000,
                                                                1000) {
                                                            @Override
                                                            public void onTick(
                                                                    long millisUntilFinished) {
                                                                // Every tick reapplies the disabled background and
                                                                // disables both the button and the phone field. This
                                                                // locks the number for the whole countdown and
                                                                // prevents a second request.
                                                                getCodeButton
                                                                        .setBackgroundResource(R.drawable.validate_code_unable_bg);
                                                                getCodeButton
                                                                        .setEnabled(false);
                                                                phoneInput
                                                                        .setEnabled(false);
                                                                getCodeButton
                                                                        .setText("重新获取（"
                                                                                + millisUntilFinished
                                                                                / 1000
                                                                                + "）");
                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                                // When the countdown ends, onFinish undoes the tick
                                                                // state: the normal background, enabled controls and
                                                                // the original label.
                                                                getCodeButton
                                                                        .setBackgroundResource(R.drawable.add_friend_search_selector);
                                                                getCodeButton
                                                                        .setEnabled(true);
                                                                phoneInput
                                                                        .setEnabled(true);
                                                                getCodeButton
                                                                        .setText("获取验证码");
                                                            }
                                                        };
                                                        // Nothing changes on screen until start is called;
                                                        // the first onTick then disables the controls.
                                                        countDownTimer.start();
                                                    } else if ("1".equals(res)) {
                                                        ((ForgetValidateActivity) getActivity())
                                                                .showToast(
                                                                        getActivity(),
                                                                        "该账号还未注册星愿会员");
                                                    } else {
                                                        ((ForgetValidateActivity) getActivity())
                                                                .showToast(
                                                                        getActivity(),
                                                                        "获取验证码失败");
                                                    }
                                                } catch (JSONException e) {
                                                    // If "res" is absent, getString throws and the
                                                    // exception is only printed. The progress dialog is
                                                    // already dismissed at that point, but the user sees
                                                    // no toast.
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError(NetroidError error) {
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                ((ForgetValidateActivity) getActivity())
                                                        .dismissProgress();
                                                ((ForgetValidateActivity) getActivity())
                                                        .showToast(
                                                                getActivity(),
                                                                "网络连接失败，请稍后重试");
                                            }
                                        });
                                // The arguments are an 8000 ms timeout, 0 retries and a backoff
                                // multiplier of 1.0, so a slow server produces a single onError
                                // after about eight seconds.
                                request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
                                request.addHeader("Accept-Charset", "UTF-8");
                                // The progress dialog is shown right after queuing. Both listener
                                // branches dismiss it, but only while the fragment is still
                                // attached.
                                requestQueue.add(request);
                                ((ForgetValidateActivity) getActivity())
                                        .showProgress(((ForgetValidateActivity) getActivity()),
                                                "");
                            } catch (JSONException e) {
                                // JSONObject.put is declared to throw JSONException. If it does,
                                // no request is queued and no progress dialog appears.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        nextButton = (Button) view.findViewById(R.id.nextButton);
        // 下一步按钮
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtil.isFastDoubleClick()) {
                    // The number is read from the field again rather than reusing the one from the
                    // code request, so verification uses whatever the field holds now.
                    phoneNumber = phoneInput.getText().toString().trim();
                    if (phoneNumber.equals("")) {
                        ((ForgetValidateActivity) getActivity()).showToast(getActivity(), "请输入手机号");
                    } else {
                        if (!(ClickUtil.isPhoneNumber(phoneNumber))) {
                            ((ForgetValidateActivity) getActivity()).showToast(
                                    getActivity(),
                                    "请输入正确的手机号");
                        } else {
                            // The code is only checked for being non-empty after trimming; its
                            // length and format are left to the server.
                            String code = codeInput.getText().toString().trim();
                            if (code.equals("")) {
                                ((ForgetValidateActivity) getActivity()).showToast(getActivity(), "请输入验证码");
                            } else {
                                try {
                                    // The verify body repeats "acc" and "type" 1 from the code
                                    // request and adds the entered code under "code".
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("acc", phoneNumber);
                                    jsonObject.put("code", code);
                                    jsonObject.put("type", 1);
                                    JsonObjectRequest request = new JsonObjectRequest(
                                            "http://203.0.113.10/BaseServer/client/validateCode.do",
                                            jsonObject,
                                            new Listener() {
                                                @Override
                                                public void onSuccess(Object response) {
                                                    JSONObject jsonObject = (JSONObject) response;
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    ((ForgetValidateActivity) getActivity())
                                                            .dismissProgress();
                                                    try {
                                                        String res = jsonObject
                                                                .getString("res");
                                                        // The res values map to outcomes as follows: "0"
                                                        // opens the reset step, "1" means not registered,
                                                        // "2" means a wrong code, "3" means an expired code,
                                                        // and anything else shows a generic failure.
                                                        if ("0".equals(res)) {
                                                            // phoneNumber is read when the response arrives, not
                                                            // when the request was sent. Suppose another click
                                                            // with an empty field happens in between: it sets
                                                            // phoneNumber to "" before its own validation fails.
                                                            // This check then stops showResetPassword from
                                                            // receiving an empty number.
                                                            if (phoneNumber != null
                                                                    && !phoneNumber
                                                                    .trim()
                                                                    .equals("")) {
                                                                ((ForgetValidateActivity) getActivity())
                                                                        .showResetPassword(phoneNumber);
                                                            }
                                                        } else if ("1"
                                                                .equals(res)) {
                                                            ((ForgetValidateActivity) getActivity())
                                                                    .showToast(
                                                                            getActivity(),
                                                                            "该账号还未注册星愿会员");
                                                        } else if ("2"
                                                                .equals(res)) {
                                                            ((ForgetValidateActivity) getActivity())
                                                                    .showToast(
                                                                            getActivity(),
                                                                            "验证码不正确");
                                                        } else if ("3"
                                                                .equals(res)) {
                                                            ((ForgetValidateActivity) getActivity())
                                                                    .showToast(
                                                                            getActivity(),
                                                                            "验证码已过期");
                                                        } else {
                                                            ((ForgetValidateActivity) getActivity())
                                                                    .showToast(
                                                                            getActivity(),
                                                                            "验证失败");
                                                        }
                                                    } catch (JSONException e) {
                                                        // A response without "res" is only printed. The
                                                        // progress dialog was dismissed above, and no toast
                                                        // is shown.
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(NetroidError error) {
                                                    if (getActivity() == null) {
                                                        return;
                                                    }
                                                    ((ForgetValidateActivity) getActivity())
                                                            .dismissProgress();
                                                    ((ForgetValidateActivity) getActivity())
                                                            .showToast(
                                                                    getActivity(),
                                                                    "网络连接失败，请稍后重试");
                                                }
                                            });
                                    // The verify request uses a 5000 ms timeout and, like the code
                                    // request, no retries.
                                    request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
                                    request.addHeader("Accept-Charset", "UTF-8");
                                    // As in the code request, the progress dialog shown next is
                                    // dismissed by whichever listener method runs.
                                    requestQueue.add(request);
                                    ((ForgetValidateActivity) getActivity())
                                            .showProgress(((ForgetValidateActivity) getActivity()),
                                                    "");
                                } catch (JSONException e) {
                                    // If building the body fails, nothing is queued and the user
                                    // gets no message.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment uses the host activity's queue instead of creating its own. The click
        // handlers call add on this field, so it has to be set before the first request is made.
        requestQueue = ((ForgetValidateActivity) getActivity()).getRequestQueue();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep updating
        // buttons of a layout that has been torn down. Setting the field to null lets a rebuilt
        // view start without an old timer reference.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The timer is cleaned up before the superclass handles view destruction.
        super.onDestroyView();
    }

    /**
     * 填充验证码
     */
    public void setCodeInput(String code) {
        // A null code is ignored and leaves the field unchanged. codeInput exists only after
        // onCreateView, so callers must wait until the view has been created.
        if (code != null) {
            codeInput.setText(code);
        }
    }
}
