/*
 * Builds and runs a runtime permission request through a PermissionImpl made for an Activity or a
 * Fragment. Each instance reserves a request code from a class-wide set when constructed. The code
 * is released when results come back or when the rationale is declined. requestPermissions shows a
 * rationale first if its text is set and any permission needs one; a positive answer continues to
 * dispatchRequest, and a negative one reports every permission as denied. Builder collects
 * options, and build applies default button texts through setRationale.
 */
package com.albevex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.albevex.sdk.internal.SdkUtils;

public final class PermissionRequest {
    public static final String TAG = "PermissionRequest";

    /**
     * 基础权限请求代码。
     */
    public static final int BASE_REQUEST_CODE = 240408;

    /**
     * 已使用的请求代码集合。
     */
    public static Set<Integer> usedRequestCodes;


    /** 默认确定文字 */
    public static final String DEFAULT_ACCEPT_TEXT = "OK";

    /** 默认否定文字 */
    public static final String DEFAULT_DENY_TEXT = "CANCEL";


    /**
     * 释放已使用的请求代码。
     *
     * @param requestCode 请求代码。
     */
    public static void releaseRequestCode(int requestCode) {
        // Holds the same class lock as allocateRequestCode, so the set is never changed by two
        // threads at once. Removing a code that is not in the set does nothing.
        synchronized (PermissionRequest.class) {
            if (usedRequestCodes != null) {
                usedRequestCodes.remove(requestCode);
            }
        }
    }

    /**
     * 分配一个未使用的请求代码。
     *
     * @param requestCode 请求代码。
     * @return 分配的请求代码。
     */
    public static int allocateRequestCode(int requestCode) {
        // Values of zero or below are replaced by BASE_REQUEST_CODE, then raised by one until a
        // free code is found. Example: with 240408 and 240409 taken, asking for 0 returns 240410
        // and marks it used until released.
        synchronized (PermissionRequest.class) {
            if (requestCode <= 0) {
                requestCode = BASE_REQUEST_CODE;
            }

            if (usedRequestCodes != null) {
                while (usedRequestCodes.contains(requestCode)) {
                    requestCode++;
                }
                usedRequestCodes.add(requestCode);
            } else {
                // The set is created on the first allocation, still under the lock.
                usedRequestCodes = new HashSet<Integer>();
                usedRequestCodes.add(requestCode);
            }
            return requestCode;
        }
    }

    /**
     * <code>PermissionRequest</code>实现。
     */
    public final PermissionImpl impl;

    /**
     * 请求权限列表。
     */
    public String[] permissions;

    /**
     * 请求码。
     */
    public final int requestCode;

    /**
     * 主题
     */
    public final int theme;

    /**
     * 解释文本
     */
    public String rationaleText;

    /**
     * @param permissions 权限数组。
     */
    public void setPermissionArray(String[] permissions) {
        // Cloning means later changes to the caller's array, such as a Builder's varargs array, do
        // not alter this request.
        this.permissions = permissions.clone();
    }

    /**
     * @param permissions 权限列表。
     */
    public void setPermissionList(ArrayList<String> permissions) {
        this.permissions = new String[permissions.size()];
        // toArray fills the presized array, keeping the list's order.
        this.permissions = permissions.toArray(this.permissions);
    }

    public Context getContext() {
        return this.impl.getContext();
    }

    /**
     * 请求运行时权限。
     *
     * @param listener 权限请求的回调。
     */
    public void requestPermissions(@Nullable final PermissionRequestListener listener) {
        // The rationale path needs both non-blank rationaleText and at least one permission for
        // which the impl reports a rationale; otherwise the request goes straight to the system.
        if (!SdkUtils.isBlank(this.rationaleText) && this.shouldShowRationale()) {
            this.impl.showRationale(this.rationaleText, this.rationaleAcceptText, this.rationaleDenyText, this.rationaleTitleText, this.theme, this.requestCode, new RationaleCallback() {

                @Override
                public void onNegative(int requestCode) {
                    // Callbacks for another request code are ignored here, and this request's code
                    // is not released for them.
                    if (requestCode == PermissionRequest.this.requestCode) {
                        if (listener != null) {
                            // Builds one PERMISSION_DENIED entry per permission, the same shape as
                            // a real result, so the listener handles a declined rationale like a
                            // refusal. The code is released afterwards.
                            int[] grantResults = new int[PermissionRequest.this.permissions.length];
                            Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
                            listener.onRequestPermissionsResult(grantResults);
                        }
                        finishRequest(requestCode);
                    }
                }

                @Override
                public void onPositive(int requestCode) {
                    if (requestCode == PermissionRequest.this.requestCode) {
                        // 调起默认对话框
                        runRequest(PermissionRequest.this, listener);
                    }
                }
            }, PermissionRequest.this.permissions);
        } else {
            dispatchRequest(listener);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PermissionRequest that = (PermissionRequest) o;

        // Only the permission array, including its order, and the request code count; impl, theme
        // and rationale texts are ignored. hashCode uses the same two fields, so the two stay
        // consistent.
        return Arrays.equals(this.permissions, that.permissions) && this.requestCode == that.requestCode;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(this.permissions);
        result = 31 * result + this.requestCode;
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PermissionRequest{");
        sb.append("Impl=").append(this.impl);
        sb.append(", Permissions=").append(Arrays.toString(this.permissions));
        sb.append(", RequestCode=").append(this.requestCode);
        sb.append(", RationaleText='").append(this.rationaleText).append('\'');
        sb.append(", RationaleAcceptText='").append(rationaleAcceptText).append('\'');
        sb.append(", RationaleDenyText='").append(rationaleDenyText).append('\'');
        sb.append(", RationaleTitleText='").append(rationaleTitleText).append('\'');
        sb.append(", Theme=").append(this.theme);
        sb.append('}');
        return sb.toString();
    }
    public String rationaleAcceptText;

    public String rationaleDenyText;

    public String rationaleTitleText;
    /**
     * The code passed in is only a starting point: allocateRequestCode may return a higher free
     * one, and that value is reserved from here on.
     */
    public PermissionRequest(PermissionImpl impl, String[] permissions, int requestCode, int theme) {
        this.impl = impl;
        this.requestCode = allocateRequestCode(requestCode);
        this.setPermissionArray(permissions);
        this.theme = theme;
    }

    /**
     * 构建器。
     */
    public static final class Builder {

        /**
         * 权限请求的实现。
         */
        public final PermissionImpl impl;
        /**
         * 请求权限列表。
         */
        public final String[] permissions;
        /**
         * 请求权限的请求代码。
         */
        public int requestCode = 0;
        /**
         * 解释文本
         */
        public String rationaleText = null;
        /**
         * 确认按钮文本
         */
        public String rationaleAcceptText = null;
        /**
         * 否定按钮文本
         */
        public String rationaleDenyText = null;
        /**
         * 标题文本
         */
        public String rationaleTitleText = null;
        /**
         * 自定义主题
         */
        public int theme = 0;
        /**
         * 初始化一个 <code>Builder</code> 的新实例。
         *
         * @param activity    <code>Activity</code>
         * @param permissions 权限数组。
         */
        public Builder(@NonNull Activity activity, @NonNull @Size(min = 1L) String... permissions) {
            // The varargs array is kept as is; the PermissionRequest constructor clones it when
            // building.
            this.impl = PermissionImpl.forActivity(activity);
            this.permissions = permissions;
        }

        /**
         * 初始化一个 <code>Builder</code> 的新实例。
         *
         * @param activity    <code>Activity</code>
         * @param permissions 权限列表。
         */
        public Builder(@NonNull Activity activity, @NonNull ArrayList<String> permissions) {
            this.impl = PermissionImpl.forActivity(activity);
            // Copies the list into a new array of matching size.
            this.permissions = permissions.toArray(new String[permissions.size()]);
        }

        /**
         * 初始化一个 <code>Builder</code> 的新实例。
         *
         * @param fragment    <code>Fragment</code>
         * @param permissions 权限数组。
         */
        public Builder(@NonNull Fragment fragment, @NonNull @Size(min = 1L) String... permissions) {
            this.impl = PermissionImpl.forFragment(fragment);
            this.permissions = permissions;
        }

        /**
         * 初始化一个 <code>Builder</code> 的新实例。
         *
         * @param fragment    <code>Fragment</code>
         * @param permissions 权限列表。
         */
        public Builder(@NonNull Fragment fragment, @NonNull ArrayList<String> permissions) {
            this.impl = PermissionImpl.forFragment(fragment);
            this.permissions = permissions.toArray(new String[permissions.size()]);
        }

        /**
         * 设置数据。
         * @param data 数据。
         * @return 构建器。
         */
        @NonNull
        public Builder setData(@Nullable JSONObject data) {
            if (data == null) {
                return this;
            }

            // Each value replaces the builder's current one only if it passes the non-zero or
            // SdkUtils.isBlank check, so absent keys keep earlier settings. Example:
            // {"requestCode":7,"theme":0} sets requestCode to 7 and leaves theme unchanged.
            int requestCode = data.optInt("requestCode", 0);
            if (requestCode != 0) {
                this.requestCode = requestCode;
            }

            String text = data.optString("rationaleText");
            if (!SdkUtils.isBlank(text)) {
                this.rationaleText = text;
            }

            String acceptText = data.optString("rationaleAcceptText");
            if (!SdkUtils.isBlank(acceptText)) {
                this.rationaleAcceptText = acceptText;
            }

            String denyText = data.optString("rationaleDenyText");
            if (!SdkUtils.isBlank(denyText)) {
                this.rationaleDenyText = denyText;
            }

            String titleText = data.optString("rationaleTitleText");
            if (!SdkUtils.isBlank(titleText)) {
                this.rationaleTitleText = titleText;
            }

            int theme = data.optInt("theme", 0);
            if (theme != 0) {
                this.theme = theme;
            }
            return this;
        }

        /**
         * 设置请求代码。
         *
         * @param requestCode 请求代码。
         * @return 构建器。
         */
        @NonNull
        public Builder setRequestCode(int requestCode) {
            // Zero or negative values are turned into BASE_REQUEST_CODE when build allocates the
            // code.
            this.requestCode = requestCode;
            return this;
        }

        /**
         * 设置主题
         * @param theme 主题。
         * @return 构建器。
         */
        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }
        /**
         * 设置提示语
         * @param rationaleText 提示语。
         * @return 构建器。
         */
        @NonNull
        public Builder setRationaleText(@Nullable String rationaleText) {
            this.rationaleText = rationaleText;
            return this;
        }

        /**
         * 设置提示语
         * @param rationaleAcceptText 确认按钮。
         * @return 构建器。
         */
        @NonNull
        public Builder setRationaleAcceptText(@Nullable String rationaleAcceptText) {
            this.rationaleAcceptText = rationaleAcceptText;
            return this;
        }


        /**
         * 设置提示语
         * @param rationaleDenyText 否定按钮。
         * @return 构建器。
         */
        @NonNull
        public Builder setRationaleDenyText(@Nullable String rationaleDenyText) {
            this.rationaleDenyText = rationaleDenyText;
            return this;
        }


        /**
         * 设置提示语
         * @param rationaleTitleText 标题文本。
         * @return 构建器。
         */
        @NonNull
        public Builder setRationaleTitleText(@Nullable String rationaleTitleText) {
            this.rationaleTitleText = rationaleTitleText;
            return this;
        }
        /**
         * 构建权限请求。
         *
         * @return 权限请求。
         */
        @NonNull
        public PermissionRequest build() {
            // Every build call reserves a new request code, which is freed only after a result or
            // a declined rationale.
            PermissionRequest request =new PermissionRequest(this.impl, this.permissions, this.requestCode, this.theme);
            applyRationale(request,this.rationaleText, rationaleAcceptText, this.rationaleDenyText, this.rationaleTitleText);
            return request;
        }
    }

    /**
     * 设置警告文本
     */
    public final void setRationale(String rationaleText, String rationaleAcceptText, String rationaleDenyText, String rationaleTitleText) {
        this.rationaleText = rationaleText;
        // Blank button texts fall back to "OK" and "CANCEL", and a blank title becomes an empty
        // string. rationaleText is stored as given; requestPermissions skips the rationale when it
        // is blank.
        this.rationaleAcceptText = SdkUtils.isBlank(rationaleAcceptText) ? DEFAULT_ACCEPT_TEXT : rationaleAcceptText;
        this.rationaleDenyText = SdkUtils.isBlank(rationaleDenyText) ? DEFAULT_DENY_TEXT : rationaleDenyText;
        this.rationaleTitleText = SdkUtils.isBlank(rationaleTitleText) ? "" : rationaleTitleText;
    }

    /**
     * 执行请求。
     * @param request 请求。
     * @param listener 监听器。
     */
    public static void runRequest(PermissionRequest request, PermissionRequestListener listener) {
        request.dispatchRequest(listener);
    }

    /**
     * 请求完成。
     * @param requestCode 请求代码。
     */
    public static void finishRequest(int requestCode) {
        releaseRequestCode(requestCode);
    }

    /**
     * 设置警告对话框文本
     * @param request 请求。
     * @param rationaleText 文本内容。
     * @param rationaleAcceptText 确定按钮文本。
     * @param rationaleDenyText 否定按钮文本。
     * @param rationaleTitleText 标题文本。
     */
    public static void applyRationale(PermissionRequest request, String rationaleText, String rationaleAcceptText, String rationaleDenyText, String rationaleTitleText) {
        request.setRationale(rationaleText, rationaleAcceptText, rationaleDenyText, rationaleTitleText);
    }

    /**
     * 执行请求权限
     *
     * @param listener 监听器。
     */
    public final void dispatchRequest(@Nullable final PermissionRequestListener listener) {
        // Wraps the listener so the request code is released after each result, even when no
        // listener was given.
        this.impl.requestPermissions(this.requestCode, new PermissionRequestListener() {

            @Override
            public void onRequestPermissionsResult(int[] grantResults) {
                if (listener != null) {
                    listener.onRequestPermissionsResult(grantResults);
                }
                finishRequest(requestCode);
            }
        }, this.permissions);
    }

    /**
     * 判断是否应显示警告。
     *
     * @return 值。
     */
    public final boolean shouldShowRationale() {
        // Returns true as soon as any permission needs a rationale; an empty permission array
        // gives false.
        for (String permission : this.permissions) {
            if (this.impl.shouldShowRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
