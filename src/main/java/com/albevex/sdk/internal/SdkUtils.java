/*
 * Static helpers for an SDK: describing the device and app, checking permissions, writing JSON
 * text by hand, hashing and comparing values, and copying or persisting data. JSON output starts
 * in toJsonString and goes through writeJsonObject and writeJsonArray, which pass each entry to
 * writeJsonValue; that method calls back into them for nested containers and uses writeJsonString
 * for text. Device probes such as getDeviceId, getImei and getNetworkType first call hasPermission
 * or hasSystemFeature, then look up a system service by name. Many probes return an empty string,
 * null or a fallback rather than throwing. Shared state is limited to the logger, the shared
 * ISO_DATE_FORMAT and the per-thread formatters in IsoDateFormat, and any attempt to construct the
 * class throws.
 */
package com.albevex.sdk.internal;

import android.Manifest;
import android.adservices.measurement.MeasurementManager;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.ext.SdkExtensions;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {
    /**
     * Every method here that reports a failure logs through this java.util.logging logger.
     */
    public static final Logger LOGGER = Logger.getLogger(SdkUtils.class.getName());

    /**
     * Matches JSON number syntax: an optional minus, an integer part with no leading zeros, then
     * an optional fraction and an optional exponent. writeJsonValue uses it to decide whether
     * formatted text may be written unquoted, so "12.5" is written bare while text such as "NaN"
     * does not match and gets quoted.
     */
    public static final Pattern NUMBER_PATTERN = Pattern
            .compile("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?");

    /**
     * Caps fraction digits in formatDouble and formatNumber, so output never has more than 16
     * digits after the decimal point.
     */
    public static final int MAX_FRACTION_DIGITS = 16;

    /**
     * ISO 8601 in UTC: the time is written in UTC and ends in a literal "Z", e.g.
     * 1970-01-01T00:00:00.000Z.
     */
    public static final String ISO_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * A single formatter built by IsoDateFormat.create; the date helpers in this class use
     * IsoDateFormat's per-thread copies, not this shared instance.
     */
    public static final SimpleDateFormat ISO_DATE_FORMAT = IsoDateFormat.create();

    public static final String FACEBOOK_AUTH_REDIRECT_REGEX = "^(fb|vk)[0-9]{5,}[^:]*://authorize.*access_token=.*";

    /**
     * Signing certificate of the Facebook app (com.facebook.katana) as returned by
     * {@link android.content.pm.Signature#toCharsString()}.
     */
    public static final String EXPECTED_FACEBOOK_SIGNATURE_HEX = "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";


    /**
     * Sizes the set to the argument count and adds every argument, so duplicates collapse:
     * newHashSet("a", "a") has one element. A null array throws at args.length.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> newHashSet(T... args) {
        final Set<T> set = new HashSet<T>(args.length);
        Collections.addAll(set, args);
        return set;
    }

    public static String formatDate(Date date) {
        // Same output as formatDateIso; both go through the calling thread's formatter.
        return formatDateIso(date);
    }

    /**
     * Return iso 8601 date format
     *
     * @param date date to format
     * @return formatted date string
     */
    public static String formatDateIso(Date date) {
        // Output is always UTC with a literal Z; for example new Date(0) gives
        // "1970-01-01T00:00:00.000Z" on any device time zone.
        return IsoDateFormat.format(date);
    }


    /**
     * Parse iso 8601 date format
     *
     * @param dateString formatted date string
     * @return parsed date
     */
    public static Date parseDate(String dateString) {

        // Bad or null input yields null, not an exception, because IsoDateFormat.parse catches
        // ParseException.
        return IsoDateFormat.parse(dateString);
    }

    public static Date parseDateChecked(String dateString) throws ParseException {
        // parseDate never throws ParseException, so callers of this method get null for unparsable
        // text despite the throws clause.
        return parseDate(dateString);
    }

    /**
     * Thread-safe ISO 8601 UTC formatting and parsing, one SimpleDateFormat per thread.
     */
    public static final class IsoDateFormat {
        /**
         * Each thread gets its own SimpleDateFormat on first use, because a SimpleDateFormat keeps
         * mutable calendar state while formatting and parsing.
         */
        private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return create();
            }
        };

        /**
         * Private constructor; the class exposes only static members.
         */
        private IsoDateFormat() {
        }

        public static SimpleDateFormat create() {
            // Locale.US keeps digits and field text ASCII whatever the device locale is, and the
            // UTC zone makes the literal 'Z' in the pattern true.
            SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_FORMAT_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        public static String format(Date date) {
            return FORMAT.get().format(date);
        }

        /**
         * Null when the text is null or not in the format.
         */
        @Nullable
        public static Date parse(String dateString) {
            if (dateString == null) {
                return null;
            }
            try {
                // DateFormat.parse(String) reads from the start of the text and may ignore
                // trailing characters after a full match; it throws ParseException only when no
                // date can be read.
                return FORMAT.get().parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public static float toFloat(Object value, float defaultValue) {
        // Float comes back unchanged, any other Number goes through floatValue (so a large Long or
        // precise Double can lose precision), and a String goes through Float.valueOf; for example
        // toFloat("2.5", 0f) is 2.5f. Null, other types and unparsable text such as "abc" give
        // defaultValue.
        if (value instanceof Float) {
            return (Float) value;
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.valueOf((String) value);
            } catch (NumberFormatException e) {
                /* Do nothing */
            }
        }
        return defaultValue;
    }

    /**
     * Checks the given permission
     *
     * @param context    to perform the check
     * @param permission to check
     * @return true if permission is granted, false otherwise
     */
    public static boolean hasPermission(Context context, String permission) {
        // The null check comes before every other branch, so even POST_NOTIFICATIONS on an old
        // release throws for a null context.
        if (context == null) {
            throw new IllegalArgumentException("Can't check permission for null context");
        }
        // Notification access has its own rules: below API 24 it is always true; from API 24 to 32
        // it depends only on whether the user has notifications enabled; from API 33 the runtime
        // permission must be granted and notifications must also be enabled.
        if (android.Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return true;
            }
            boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                // areNotificationsEnabled exists only from API 24, which is why releases below
                // that returned earlier.
                NotificationManager nManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                hasPermission = nManager.areNotificationsEnabled();
            }
            return hasPermission;
        }

        // Below API 23 any other permission is reported as granted without a check, since runtime
        // permissions do not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // ContextCompat.checkSelfPermission checks the app's own process rather than the
            // calling process.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Checks the given permissions
     *
     * @param context     to perform the check
     * @param permissions to check
     * @return true if all permission is granted, false otherwise
     */
    @SuppressWarnings("squid:S3923")
    public static boolean hasPermissions(final Context context, final String[] permissions) {
        // An empty array returns true before the context is checked, so hasPermissions(null, new
        // String[0]) is true, while a non-empty array with a null context throws. A null array
        // throws at .length.
        if (permissions.length == 0) {
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        // Stops at the first permission that is not granted, so the array's order decides which
        // checks run.
        for (final String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSystemFeature(Context context, String featureName) {
        // The probes below use this with FEATURE_TELEPHONY before they touch the telephony
        // service.
        return context.getPackageManager().hasSystemFeature(featureName);
    }

    public static <T> T getSystemServiceByName(Context context, String name) {
        // The cast is unchecked, so a service name that does not match the caller's expected type
        // fails with ClassCastException where the caller assigns the result, not here.
        return (T) context.getSystemService(name);
    }

    public static <T> T getSystemServiceByClass(Context context, Class<T> managerClass) {
        // Context.getSystemService(Class) exists only from API 23; older releases get null, and
        // callers such as registerMeasurementTrigger check for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getSystemService(managerClass);
        }
        return null;
    }

    public static boolean isBlank(CharSequence str) {
        // Blank means null, empty, or made only of characters at or below a space, as counted by
        // trimmedLength; for example " \t" is blank.
        return isNullOrEmpty(str) || trimmedLength(str) == 0;
    }

    public static String formatDouble(double value) {
        // new BigDecimal(double) takes the double's exact binary value, e.g. 0.1 becomes
        // 0.1000000000000000055511...; rounding to 16 places HALF_UP gives 0.1000000000000000, and
        // the formatter drops the trailing zeros to print "0.1". NaN or infinite values make this
        // constructor throw NumberFormatException.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(MAX_FRACTION_DIGITS, RoundingMode.HALF_UP);
        // A new NumberFormat is built on every call, so no formatter state is shared between
        // threads. US locale fixes '.' as the decimal point, and with grouping off 1234567.0
        // prints as "1234567" rather than "1,234,567".
        NumberFormat output = NumberFormat.getInstance(Locale.US);
        output.setMinimumFractionDigits(0);
        output.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
        output.setGroupingUsed(false);

        return output.format(bd);
    }

    /**
     * Format a Number object using Java NumberFormat using US locale.
     *
     * @param num number to format
     * @return formatted number
     */
    public static String formatNumber(Number num) {
        // Uses the same settings as formatDouble but lets NumberFormat do the rounding: Integer
        // 1000 gives "1000" and Double 2.5 gives "2.5". Non-finite doubles come out as text such
        // as NaN, which writeJsonValue then quotes.
        NumberFormat output = NumberFormat.getInstance(Locale.US);
        output.setRoundingMode(RoundingMode.HALF_UP);
        output.setMinimumFractionDigits(0);
        output.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
        output.setGroupingUsed(false);
        return output.format(num);
    }

    public static String toJsonString(JSONObject jsonObject) {
        try {
            // Any exception, including the one from a null object, makes the method return an
            // empty string rather than pass the exception on.
            return writeJsonObject(new StringWriter(), jsonObject).toString();
        } catch (Exception e) {
            /* Do nothing (StringWriter does not throw IOException) */
        }
        return "";
    }

    public static String toJsonString(JSONArray jsonArray) {
        try {
            // Same contract as the JSONObject overload: any failure yields an empty string.
            return writeJsonArray(new StringWriter(), jsonArray).toString();
        } catch (Exception e) {
            /* Do nothing (StringWriter does not throw IOException) */
        }
        return "";
    }

    public static Writer writeJsonValue(final Writer writer, final Object value) throws IOException, JSONException {
        // Java null is written as the bare literal null.
        if (value == null) {
            writer.write("null");
            return writer;
        }
        // Numbers are tested first, so every Number subtype, BigDecimal included, goes through
        // formatNumber.
        if (value instanceof Number) {
            /* Numbers */
            String numStr = formatNumber((Number) value);
            // Long 42 prints bare as 42, and Double 1e20 prints as 100000000000000000000, which
            // still matches; Double.NaN formats to text that fails the pattern and is written as a
            // quoted string.
            if (NUMBER_PATTERN.matcher(numStr).matches()) {
                writer.write(numStr);
                return writer;
            }
            writeJsonString(numStr, writer);
            return writer;
        } else if (value instanceof Boolean) {
            /* Booleans */
            writer.write(value.toString());
            return writer;
        } else if (value instanceof Enum<?>) {
            // Enums are written by name(), ignoring any toString override, and quoted by
            // JSONObject.quote.
            writer.write(JSONObject.quote(((Enum<?>) value).name()));
            return writer;
        } else if (value instanceof JSONObject) {
            writeJsonObject(writer, (JSONObject) value);
            return writer;
        } else if (value instanceof JSONArray) {
            writeJsonArray(writer, (JSONArray) value);
            return writer;
        } else if (value instanceof Map) {
            // Maps and collections are first copied into org.json containers, and their entries
            // are then written by this class's own writers, not by org.json's toString.
            writeJsonObject(writer, new JSONObject((Map<?, ?>) value));
            return writer;
        } else if (value instanceof Collection) {
            writeJsonArray(writer, new JSONArray((Collection<?>) value));
            return writer;
        } else if (value.getClass().isArray()) {
            // The JSONArray(Object) constructor accepts primitive and object arrays alike, so
            // int[]{1, 2} is written as [1,2].
            writeJsonArray(writer, new JSONArray(value));
            return writer;
        }

        /* Fallback: use string encoding */
        writeJsonString(value.toString(), writer);
        return writer;
    }

    public static Writer writeJsonObject(final Writer writer, final JSONObject jsonObject) throws JSONException {
        try {
            // needsComma turns true only after an entry has reached the writer, so a skipped first
            // entry leaves no leading comma: with key a failing and b = 1 the output is {"b":1}.
            boolean needsComma = false;

            writer.write('{');
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                /* Entries whose value cannot be read or written are skipped */
                try {
                    Object value = jsonObject.get(key);
                    // The entry is written aside first, so one whose value fails leaves nothing.
                    StringWriter entry = new StringWriter();

                    if (needsComma) {
                        entry.write(',');
                    }

                    // JSONObject.quote adds the surrounding quotes and escapes the key.
                    entry.write(JSONObject.quote(key));
                    entry.write(':');
                    try {
                        writeJsonValue(entry, value);
                        // The entry reaches the real writer only once it is complete; an
                        // IOException from this write is also turned into a skipped entry by the
                        // catch below, not passed to the outer IOException handler.
                        writer.write(entry.toString());
                        needsComma = true;
                    } catch (Exception e) {
                        // The JSONException is caught by the enclosing handler, so the entry is
                        // dropped and writing goes on with the next key.
                        throw new JSONException("Unable to write JSONObject value for key: " + key);
                    }
                } catch (JSONException e) {
                    /* Ignore */
                }
            }
            // The closing brace is written even when every entry was skipped, giving {}.
            writer.write('}');

            return writer;
        } catch (IOException e) {
            // Only IOExceptions from the outer writes of '{' and '}' reach here, and they are
            // rethrown as JSONException carrying just the message.
            throw new JSONException(e.getMessage());
        }
    }

    public static Writer writeJsonArray(final Writer writer, final JSONArray jsonArray) throws JSONException {
        try {
            boolean needsComma = false;
            // The length is read once before the loop. Entries that fail are dropped and not
            // replaced by null, so later elements shift left: [1, bad, 3] is written as [1,3].
            final int length = jsonArray.length();

            writer.write('[');

            for (int i = 0; i < length; i += 1) {
                /* Entries that cannot be read or written are skipped */
                try {
                    // JSONArray.get throws JSONException for a null slot, and that exception is
                    // caught below like a write failure.
                    Object value = jsonArray.get(i);
                    StringWriter entry = new StringWriter();

                    if (needsComma) {
                        entry.write(',');
                    }

                    try {
                        writeJsonValue(entry, value);
                        writer.write(entry.toString());
                        needsComma = true;
                    } catch (Exception e) {
                        throw new JSONException("Unable to write JSONArray value at index: " + i);
                    }
                } catch (JSONException e) {
                    /* Ignore */
                }
            }
            // Like writeJsonObject, the closing bracket is always written, so an array whose
            // entries all fail becomes [].
            writer.write(']');

            return writer;
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public static Writer writeJsonString(final String string, final Writer writer) throws IOException {
        // Null and empty text both become a pair of quotes, so the two cases cannot be told apart
        // in the output.
        if (string == null || string.isEmpty()) {
            writer.write("\"\"");
            return writer;
        }

        char b;
        // c starts at 0, so the first character's predecessor b is never '<'.
        char c = 0;
        String hhhh;
        int i;
        int len = string.length();

        writer.write('"');
        for (i = 0; i < len; i += 1) {
            b = c;
            c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    writer.write('\\');
                    writer.write(c);
                    break;
                case '/':
                    // A slash is escaped only right after '<', so "</script>" becomes "<\/script>"
                    // while "a/b" is written unchanged.
                    if (b == '<') {
                        writer.write('\\');
                    }
                    writer.write(c);
                    break;
                case '\b':
                    writer.write("\\b");
                    break;
                case '\t':
                    writer.write("\\t");
                    break;
                case '\n':
                    writer.write("\\n");
                    break;
                case '\f':
                    writer.write("\\f");
                    break;
                case '\r':
                    writer.write("\\r");
                    break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0')
                            || (c >= '\u2000' && c < '\u2100')) {
                        writer.write("\\u");
                        hhhh = Integer.toHexString(c);
                        writer.write("0000", 0, 4 - hhhh.length());
                        writer.write(hhhh);
                    } else {
                        writer.write(c);
                    }
            }
        }
        writer.write('"');

        return writer;
    }

    public static boolean isNullOrEmpty(@Nullable final CharSequence s) {
        // Whitespace counts as content here; use isBlank to treat "  " as empty.
        return s == null || s.length() == 0;
    }

    public static int trimmedLength(@NonNull final CharSequence s) {
        int start, end;
        // Characters at or below a space count as whitespace, the same rule String.trim uses. For
        // "  ab \n", start stops at 2 and end at 4, giving 2; text made only of whitespace gives
        // 0. Null input throws.
        for (start = 0; start < s.length() && s.charAt(start) <= ' '; start++) {
        }
        for (end = s.length(); end > start && s.charAt(end - 1) <= ' '; end--) {
        }
        return end - start;
    }

    public static boolean isNullOrEmpty(final Collection c) {
        // The raw Collection type accepts any element type; only null or size zero count as empty.
        return c == null || c.size() == 0;
    }

    public static <T> boolean isNullOrEmpty(final T[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(final Map m) {
        return m == null || m.size() == 0;
    }

    @NonNull
    public static String requireNonEmpty(final String s, @Nullable final String nullMessage) {
        // Blank text is rejected too, so "  " throws. NullPointerException is thrown even for
        // non-null blank input, and a null nullMessage produces the message "null cannot be null
        // or empty".
        if (!isBlank(s)) {
            return s;
        }
        throw new NullPointerException(nullMessage + " cannot be null or empty");
    }

    @NonNull
    public static <K, V> Map<K, V> requireNonEmpty(final Map<K, V> map, @Nullable final String nullMessage) {
        // Only null or size zero is rejected; a map whose values are all null still passes.
        if (!isNullOrEmpty(map)) {
            return map;
        }
        throw new NullPointerException(nullMessage + " cannot be null or empty");
    }

    @NonNull
    public static <T> T requireNonNull(final T obj, String errorMessage) {
        if (obj != null) {
            return obj;
        }
        // The message is the given label followed by " == null", e.g. "context == null".
        throw new NullPointerException(errorMessage + " == null");
    }

    /**
     * Returns unmodifiable copy of given map
     *
     * @param map map to copy
     * @return unmodifiable copy of given map
     */
    @NonNull
    public static <K, V> Map<K, V> unmodifiableCopy(@NonNull Map<K, V> map) {
        // LinkedHashMap keeps the source's iteration order in the copy; later changes to the
        // source map do not show, but the keys and values themselves are shared, not cloned.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Returns unmodifiable copy of given list
     *
     * @param list list to copy
     * @return unmodifiable copy of given list
     */
    @NonNull
    public static <T> List<T> unmodifiableListCopy(@Nullable List<T> list) {
        if (isNullOrEmpty(list)) {
            // Null and empty input both return the shared immutable empty list, so callers never
            // receive null.
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Returns a device id: ANDROID_ID when it is usable, otherwise the build serial,
     * otherwise the telephony device id, otherwise a random UUID.
     *
     * @param context application context
     * @return device id
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(final Context context) {
        String id;
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID is rejected when it is blank or equals any of the three fixed strings listed
        // here.
        if (!isBlank(androidId) && !"9774d56d682e549c".equals(androidId) &&
                !"unknown".equals(androidId) && !"000000000000000".equals(androidId)) {
            return androidId;
        }

        // Build.SERIAL is the second choice and is returned as is whenever it is not blank.
        if (!isBlank(id = Build.SERIAL)) {
            return id;
        }

        // The telephony id is tried only when READ_PHONE_STATE passes hasPermission, which returns
        // true below API 23, and the device reports telephony.
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
            final TelephonyManager telephonyManager = getSystemServiceByName(context, Context.TELEPHONY_SERVICE);
            try {
                if (!isBlank(id = telephonyManager.getDeviceId())) {
                    return id;
                }
            } catch (SecurityException e) {
                LOGGER.log(Level.WARNING, String.format("Couldn't read device Id: %s", e.getMessage()));
                // On SecurityException a random UUID is returned, like the final fallback, so the
                // result then differs on every call.
                return UUID.randomUUID().toString();
            }
        }
        // A new random UUID is created on each call, and nothing in this method stores it.
        return UUID.randomUUID().toString();
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        final String imei;
        // Returns "" when READ_PHONE_STATE or telephony is missing, on releases below API 26, or
        // on SecurityException; otherwise it returns whatever getImei gives.
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
            final TelephonyManager telephonyManager = getSystemServiceByName(context, Context.TELEPHONY_SERVICE);
            try {
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // TelephonyManager.getImei exists only from API 26, which is why older
                    // releases return "" above.
                    imei = telephonyManager.getImei();
                } else {
                    return "";
                }
            } catch (SecurityException e) {
                LOGGER.log(Level.WARNING, String.format("Couldn't read default IMEI: %s", e.getMessage()));
                return "";
            }
        } else {
            return "";
        }
        return imei;
    }

    @SuppressLint("MissingPermission")
    public static String getMeid(Context context) {
        final String meid;
        // Follows the same gate as getImei: permission and telephony are checked first, getMeid is
        // called only from API 26, and each failure path returns "".
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
            final TelephonyManager telephonyManager = getSystemServiceByName(context, Context.TELEPHONY_SERVICE);
            try {
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    meid = telephonyManager.getMeid();
                } else {
                    return "";
                }
            } catch (SecurityException e) {
                LOGGER.log(Level.WARNING, String.format("Couldn't read default MEID: %s", e.getMessage()));
                return "";
            }
        } else {
            return "";
        }
        return meid;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(PackageInfo packageInfo) {
        // A null PackageInfo gives "" instead of throwing; otherwise the versionName field is
        // returned unchanged.
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    public static String getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return "";
        }

        // The int version code becomes decimal text, e.g. 42 becomes "42"; a null PackageInfo
        // gives "" rather than "0".
        return String.valueOf(packageInfo.versionCode);
    }

    public static String getDeviceType(Configuration configuration) {
        // The TV check comes first, so a television with a large screen layout still reports "tv".
        int uiMode = configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv";
        }

        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large layouts count as "tablet", normal and small as "phone"; an
        // undefined size bucket returns null.
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "tablet";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "phone";
            default:
                return null;
        }
    }

    public static int getUiModeType(Configuration configuration) {
        // Masking keeps only the UI mode type bits and drops the night-mode bits that share the
        // uiMode field.
        return configuration.uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion() {
        // SDK_INT as decimal text, e.g. API 33 gives "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static Locale getLocale(Configuration configuration) {
        // From API 24 the first entry of the LocaleList is returned, or null when the list is
        // empty; older releases read the single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = configuration.getLocales();
            if (localeList != null && !localeList.isEmpty()) {
                return localeList.get(0);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return configuration.locale;
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        // Returns "" when ACCESS_NETWORK_STATE is not granted, when there is no active network, or
        // when it is not connected. A connected Wi-Fi or mobile network gives "Wifi" or "Mobile",
        // any other connected type such as Ethernet gives "Unknown", and an exception is logged
        // and gives "".
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return "";
        }
        try {
            final ConnectivityManager cm = SdkUtils.getSystemServiceByName(context, Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                return "";
            }
            if (!ni.isConnected()) {
                return "";
            }
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi";
            }
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile";
            }
            return "Unknown";
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, String.format("Couldn't get network type: %s", e.getMessage()));
            return "";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        final String operatorName;
        try {
            // No permission is checked here; only a device without telephony or an exception gives
            // "", and the exception is logged first.
            if (hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
                final TelephonyManager manager = SdkUtils.getSystemServiceByName(context, Context.TELEPHONY_SERVICE);
                operatorName = manager.getNetworkOperatorName();
            } else {
                return "";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, String.format("Couldn't get network operator name: %s", e.getMessage()));
            return "";
        }
        return operatorName;
    }

    public static String getSimOperatorName(Context context) {
        final String simOperatorName;
        try {
            // Same pattern as getNetworkOperatorName, but it reads the SIM operator name instead.
            if (hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
                final TelephonyManager telephonyManager = SdkUtils.getSystemServiceByName(context, Context.TELEPHONY_SERVICE);
                simOperatorName = telephonyManager.getSimOperatorName();
            } else {
                return "";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, String.format("Couldn't get sim operator name: %s", e.getMessage()));
            return "";
        }
        return simOperatorName;
    }

    public static String toLocaleTag(Locale locale) {
        if (locale == null) {
            return "";
        }
        // Locale.toString joins its parts with underscores, so the result looks like "en_US"
        // rather than a BCP 47 tag like "en-US".
        return locale.toString();
    }

    public static String getLanguage(Locale locale) {
        if (locale == null) {
            return "";
        }
        return locale.getLanguage();
    }

    public static String getCountry(Locale locale) {
        if (locale == null) {
            return "";
        }
        // Lower-cases the country code with Locale.ROOT so device-specific case rules cannot
        // change it; "US" becomes "us".
        return locale.getCountry().toLowerCase(Locale.ROOT);
    }

    public static String getTimeZoneId() {
        // Returns the default zone's id, e.g. "Europe/Berlin", taken when the call runs.
        return TimeZone.getDefault().getID();
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    public static String getScreenSizeName(int layout) {
        String size;
        // Only the size bits of the layout are read; an undefined size gives "".
        switch (layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = "large";
                break;
            default:
                size = "";
                break;
        }
        return size;
    }

    public static String getScreenLongName(int layout) {
        String longName;
        // Only the long-screen bits are read; an undefined value gives "".
        switch (layout & Configuration.SCREENLAYOUT_LONG_MASK) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                longName = "long";
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                longName = "normal";
                break;
            default:
                longName = "";
                break;
        }
        return longName;
    }

    public static String getDensityBucket(DisplayMetrics metrics) {
        // A density of 0 gives "". Below 140 dpi, e.g. 120, is "low"; above 200, e.g. 240, 320 or
        // 480, is "high"; 140 to 200 inclusive, e.g. 160, is "medium".
        if (metrics.densityDpi == 0) {
            return "";
        } else if (metrics.densityDpi < 140) {
            return "low";
        } else if (metrics.densityDpi > 200) {
            return "high";
        } else {
            return "medium";
        }
    }

    public static int getScreenWidth(DisplayMetrics metrics) {
        return metrics.widthPixels;
    }

    public static int getScreenHeight(DisplayMetrics metrics) {
        return metrics.heightPixels;
    }

    public static boolean equalsNullable(Object a, Object b) {
        // Two nulls count as equal, and one null with one non-null value does not.
        if (a != null && b != null) {
            return a.equals(b);
        }

        return a == null && b == null;
    }

    public static boolean equalsDouble(Double a, Double b) {
        if (a != null && b != null) {
            // Compares bit patterns like Double.equals, so NaN equals NaN and 0.0 differs from
            // -0.0, unlike the == operator.
            return Double.doubleToLongBits(a.doubleValue()) == Double.doubleToLongBits(b.doubleValue());
        }

        return a == null && b == null;
    }

    public static boolean equalsString(String a, String b) {
        // The typed overloads below all delegate to equalsNullable and add no rules of their own.
        return equalsNullable(a, b);
    }

    public static boolean equalsEnum(Enum<?> a, Enum<?> b) {
        return equalsNullable(a, b);
    }

    public static boolean equalsLong(Long a, Long b) {
        return equalsNullable(a, b);
    }

    public static boolean equalsInteger(Integer a, Integer b) {
        return equalsNullable(a, b);
    }

    public static boolean equalsBoolean(Boolean a, Boolean b) {
        return equalsNullable(a, b);
    }

    /**
     * Returns the result of (37 * currentHash + value.hashCode()) if value is non-null; else,
     * returns 37 * currentHash.
     */
    public static int combineHash(Boolean value, int currentHash) {
        if (value == null) {
            return 37 * currentHash;
        }
        return 37 * currentHash + value.hashCode();
    }

    public static int combineHash(Long value, int currentHash) {
        if (value == null) {
            return 37 * currentHash;
        }
        return 37 * currentHash + value.hashCode();
    }

    public static int combineHash(Double value, int currentHash) {
        if (value == null) {
            return 37 * currentHash;
        }
        return 37 * currentHash + value.hashCode();
    }

    public static int combineHash(String value, int currentHash) {
        if (value == null) {
            return 37 * currentHash;
        }
        // Chains from a seed value: combineHash("a", 1) = 37 * 1 + 97 = 134, since "a".hashCode()
        // is 97.
        return 37 * currentHash + value.hashCode();
    }

    /**
     * Null adds nothing, as in the other overloads.
     * Multiplication wraps on int overflow.
     */
    public static int combineHash(Enum<?> value, int currentHash) {
        if (value == null) {
            return 37 * currentHash;
        }
        return 37 * currentHash + value.hashCode();
    }

    public static int combineHash(Object value, int currentHash) {
        // The compiler picks this overload for any static type without its own overload, such as
        // Integer; it uses the same formula.
        if (value == null) {
            return 37 * currentHash;
        }
        return 37 * currentHash + value.hashCode();
    }

    public static String sha256Hex(String source) {
        // Returns 64 lowercase hex characters, or null when the source is null, because digestHex
        // catches the resulting exception.
        return digestHex(source, "SHA-256");
    }

    public static String digestHex(String source, String algorithm) {
        // An unknown algorithm name or a null source throws inside this try and gives null.
        try {
            byte[] data = source.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data, 0, data.length);
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static String toHex(byte[] hashed) {
        // The signum 1 makes the digest read as a positive number, and the width of two digits per
        // byte keeps leading zero bytes: {0x00, 0x0f} gives BigInteger 15, format "%04x", and the
        // result "000f".
        BigInteger bi = new BigInteger(1, hashed);
        return format("%0" + (hashed.length << 1) + "x", bi);
    }

    public static String getFacebookAttributionId(Context context) {
        // Returns "" unless the queried package is installed, has exactly one signature, and that
        // signature's char string equals the expected constant; only then is the "aid" column read
        // from the provider's first row. Any exception, including the package not being found,
        // also gives "".
        try {
            final PackageInfo facebookPackage = context.getPackageManager()
                    .getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES);
            if (facebookPackage == null || facebookPackage.signatures == null) {
                return "";
            }

            if (facebookPackage.signatures.length != 1) {
                return "";
            }

            // The whole certificate char string is compared with the constant, not a digest of it.
            if (!SdkUtils.EXPECTED_FACEBOOK_SIGNATURE_HEX.equals(facebookPackage.signatures[0].toCharsString())) {
                return "";
            }

            String attributionId;
            final Cursor c = context.getContentResolver().query(
                    Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                    new String[]{"aid"},
                    null, null, null);
            if (c == null) {
                return "";
            }

            // An empty cursor is closed before returning "".
            if (!c.moveToFirst()) {
                c.close();
                return "";
            }

            final int columnIndex = c.getColumnIndex("aid");
            // A cursor without an "aid" column gives "".
            if (columnIndex >= 0) {
                attributionId = c.getString(columnIndex);
            } else {
                attributionId = "";
            }

            c.close();
            return attributionId;
        } catch (Exception e) {
            /* Do nothing */
        }
        return "";
    }

    public static JSONObject wrapJsonValue(int value) {
        try {
            // Produces {"value": n}; null is returned only if put throws.
            return new JSONObject().put("value", value);
        } catch (JSONException e) {
            /* Do nothing */
        }
        return null;
    }

    public static JSONObject wrapJsonValue(String value) {
        // Blank text returns null rather than a wrapper, so "  " gives null and "x" gives
        // {"value":"x"}.
        if (isBlank(value)) {
            return null;
        }

        try {
            return new JSONObject()
                    .put("value", value);
        } catch (JSONException e) {
            /* Do nothing */
        }
        return null;
    }

    public static JSONObject wrapStringMap(Map<String, String> entries) {
        // Null or empty maps give null. A null map value makes JSONObject.put remove that key, and
        // a null key makes put throw, which turns the whole result into null.
        if (isNullOrEmpty(entries)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                object.put(entry.getKey(), entry.getValue());
            }
            return object;
        } catch (JSONException e) {
            /* Do nothing */
        }
        return null;
    }

    public static String getStringField(ObjectInputStream.GetField getField, String name, String def) {
        // Uses the generic getField, so a missing field or a field of another type gives def.
        return getField(getField, name, def);
    }

    public static <T> T getField(ObjectInputStream.GetField getField, String name, T def) {
        try {
            // GetField.get returns def when the field was not written to the stream and throws
            // IllegalArgumentException for an unknown name or mismatched type; the catch turns
            // that into def. The cast is unchecked, so a wrong T fails where the caller uses the
            // result.
            return (T) getField.get(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean getBooleanField(ObjectInputStream.GetField getField, String name, boolean def) {
        try {
            // The primitive overloads also return def when the stored field has a different type;
            // for example reading an int field through getLongField makes get throw
            // IllegalArgumentException, which is caught.
            return getField.get(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static int getIntField(ObjectInputStream.GetField getField, String name, int def) {
        try {
            return getField.get(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static long getLongField(ObjectInputStream.GetField getField, String name, long def) {
        try {
            return getField.get(name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean hasContentProvider(Context context, String uri) {
        try {
            // The string is passed to resolveContentProvider as a provider authority; true means
            // some provider is registered under it, and any exception gives false.
            return context.getPackageManager().resolveContentProvider(uri, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static long getFirstInstallTime(Context context) {
        try {
            // firstInstallTime is in milliseconds since the epoch; a failed lookup gives 0.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .firstInstallTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static long getLastUpdateTime(Context context) {
        try {
            // lastUpdateTime is in milliseconds since the epoch; a failed lookup gives 0.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .lastUpdateTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String getNetworkCountryIso(Context context) {
        String countryIso;
        // Unlike the operator-name methods, no exception is caught here, so a failure in the
        // lookup propagates to the caller.
        if (SdkUtils.hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
            countryIso = ((TelephonyManager) SdkUtils.getSystemServiceByName(context, Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        } else {
            countryIso = "";
        }
        return countryIso;
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            // Scans interfaces and then addresses in enumeration order and returns the first
            // non-loopback address of the requested family; any exception, including a null
            // interface enumeration, gives "".
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface intf : interfaces) {

                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        final String sAddr = addr.getHostAddress();
                        // The family is judged from the text: IPv6 text always contains ':' while
                        // IPv4 text never does. IPv6 text can also carry a scope suffix such as
                        // "%wlan0".
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                return sAddr;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            /* Do nothing */
        }
        return "";
    }

    public static String getIpv4Address() {
        return SdkUtils.getIpAddress(true);
    }

    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Returns the hardware address of the first non-loopback interface that has one;
            // interfaces that report none are skipped.
            for (NetworkInterface nif : interfaces) {
                if (nif.isLoopback()) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder hex = new StringBuilder();
                for (byte b : macBytes) {
                    // %02x on a byte adds 256 to negative values, so byte -1 prints as "ff"; each
                    // byte always yields two lowercase digits, e.g. {0x02, 0x1a} gives "021a".
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            }
        } catch (Exception ex) {
            /* Do nothing */
        }
        // When no interface qualifies or an exception occurs, this fixed constant string is
        // returned, so all such devices get the same value.
        return "00000000000000000000000000000000";
    }

    public static String getStableDeviceId(Context context, boolean useId) {
        String deviceId = null;

        // With useId set, a usable ANDROID_ID, filtered by the same rules as getDeviceId, is the
        // source; otherwise the MAC string from getMacAddress is used.
        if (useId && isBlank(deviceId)) {
            final String androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!isBlank(androidId) && !"9774d56d682e549c".equals(androidId) &&
                    !"unknown".equals(androidId) && !"000000000000000".equals(androidId)) {
                deviceId = androidId;
            }
        }

        if (isBlank(deviceId)) {
            deviceId = getMacAddress();
        }

        // The chosen source is hashed, so the result is 32 lowercase hex characters, or "" when
        // the source is blank.
        return md5Hex(deviceId);
    }

    public static String md5Hex(String source) {
        // Blank input gives "" instead of a digest, so " " does not hash to the digest of a space.
        if (isBlank(source)) {
            return "";
        }

        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder res = new StringBuilder();
            for (byte b : bytes) {
                // Two lowercase hex digits per byte, which gives 32 characters for the 16-byte MD5
                // digest.
                res.append(String.format("%02x", b));
            }

            return res.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isFacebookAuthRedirect(Uri url) {
        // A null or empty URI counts as a match and returns true; any other URI must match the
        // whole pattern.
        if (url == null) {
            return true;
        }

        final String urlStr = url.toString();
        if (urlStr.isEmpty()) {
            return true;
        }

        return urlStr.matches(FACEBOOK_AUTH_REDIRECT_REGEX);
    }

    public static SharedPreferences getSdkPreferences(Context context, String name) {
        // The name gets a fixed prefix, and MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences("albevex-sdk-" + name, Context.MODE_PRIVATE);
    }

    public static String getStringResource(Context context, String name) {
        int resourceId;
        // getIdentifier returns 0 when the app package has no string resource with that name, and
        // this method then returns null.
        if ((resourceId = getResourceId(context, "string", name)) != 0) {
            return context.getResources().getString(resourceId);
        }
        return null;
    }

    public static int getResourceId(Context context, String type, String name) {
        // Looks resources up by name at run time in the app's own package, so it works without
        // generated R constants.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps the digits ASCII, so hex output from toHex and the log messages do not
        // change with the device locale.
        return String.format(Locale.US, format, args);
    }

    /**
     * Checks whether there is currently an active internet connection.
     * Returns true if the device connection status is unknown
     *
     * @return true if internet is connected or connectivity is unknown
     */
    public static boolean isNetworkConnected(Context context) {
        // Without ACCESS_NETWORK_STATE the answer is true, meaning unknown;
        // isConnectedOrConnecting also counts a network that is still connecting as connected.
        if (!SdkUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return true;
        }
        ConnectivityManager connectivityManager = SdkUtils.getSystemServiceByName(context, Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isClassAvailable(String className) {
        try {
            // Class.forName also initializes the class, running its static initializers; linkage
            // errors are not caught and propagate.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and only IOException from close is swallowed; runtime exceptions still
        // propagate.
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static BufferedReader newBufferedReader(InputStream stream) {
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        return new BufferedReader(new InputStreamReader(stream));
    }

    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = SdkUtils.newBufferedReader(inputStream);
        return readAll(reader);
    }

    public static String readAll(BufferedReader reader) throws IOException {
        final StringBuilder stringBuilder = new StringBuilder();

        String line;
        // Lines are joined without their line breaks, so "a\nb" is read as "ab"; the reader is
        // left open.
        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    public static InputStream getResponseStream(HttpURLConnection connection) throws IOException {
        try {
            // HttpURLConnection.getInputStream throws for HTTP error statuses, and the error
            // stream is returned instead; that stream can be null when the server sent no body.
            return connection.getInputStream();
        } catch (IOException e) {
            return connection.getErrorStream();
        }
    }

    public static <T> Map<String, T> applyOverrides(Map<String, T> source, Map<String, String> overrides) {
        final Map<String, T> target = new LinkedHashMap<>(source.size());
        for (Map.Entry<String, T> entry : source.entrySet()) {
            // Keys with an override are renamed to it; keys with a blank override are dropped
            String key;
            // The assignment inside the condition depends on short-circuiting: key keeps the
            // original name when there is no override and becomes the override otherwise. With
            // source {a:1, b:2, c:3} and overrides {a:"x", b:""}, the result is {x:1, c:3}; a null
            // override value also drops the key. If an override names a key that is already in the
            // target, the later value replaces the earlier one and keeps its position.
            if (!overrides.containsKey(key = entry.getKey()) || !isBlank(key = overrides.get(key))) {
                target.put(key, entry.getValue());
            }
        }
        return target;
    }

    public static JSONObject mapToJsonObject(Map<String, ?> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // Each value goes through toJsonValue, so Java null becomes JSONObject.NULL and the
            // key is kept as a JSON null.
            Object json = toJsonValue(entry.getValue());
            try {
                // JSONObject.put throws for a null key or a non-finite number such as NaN; such
                // entries are silently left out.
                jsonObject.put(entry.getKey(), json);
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }

    public static Object toJsonValue(Object value) {
        if (value == null) {
            // Java null becomes JSONObject.NULL, so the entry can still be stored in an org.json
            // container.
            return JSONObject.NULL;
        }
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }
        // JSONObject.NULL itself passes through unchanged.
        if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                // Collection elements are converted by the JSONArray constructor rather than by
                // this method, whereas array elements below go through this method one by one.
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                int count = Array.getLength(value);
                JSONArray array = new JSONArray();
                for (int i = 0; i < count; ++i)
                    array.put(toJsonValue(Array.get(value, i)));
                return array;
            } else if (value instanceof Map) {
                // Maps go through mapToJsonObject, which calls this method again for each value,
                // so nested maps convert all the way down.
                return mapToJsonObject((Map) value);
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof Byte) {
                return value;
            } else if (value instanceof Character) {
                return value;
            } else if (value instanceof Double) {
                return value;
            } else if (value instanceof Float) {
                return value;
            } else if (value instanceof Integer) {
                return value;
            } else if (value instanceof Long) {
                return value;
            } else if (value instanceof Short) {
                return value;
            } else if (value instanceof String) {
                return value;
            }
            // Any type not listed becomes its toString text; a UUID, for example, is stored as its
            // string form.
            return value.toString();
        } catch (Exception ignored) {
        }
        // Any exception during conversion yields JSONObject.NULL rather than propagating.
        return JSONObject.NULL;
    }

    /**
     * ConcurrentHashMap throws on null keys or values; this subclass drops such puts instead of
     * throwing.
     */
    public static class NonNullConcurrentMap<K, V> extends ConcurrentHashMap<K, V> {
        public NonNullConcurrentMap() {
        }

        public NonNullConcurrentMap(Map<? extends K, ? extends V> m) {
            super(m);
        }

        @Nullable
        @Override
        public V put(@NonNull K key, @NonNull V value) {
            // A null key or value is ignored and the method returns null, leaving the map
            // unchanged.
            if (key == null || value == null) {
                return null;
            }
            return super.put(key, value);
        }

        @Override
        public void putAll(@NonNull Map<? extends K, ? extends V> m) {
            // Each entry goes through the filtering put, so putAll({a:1, b:null}) stores only a
            // instead of failing the whole call.
            for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Build safe concurrent hash map, which doesn't allow null keys and values
     */
    public static <T> Map<String, T> newConcurrentMap() {
        // String keys, with the same null filtering as NonNullConcurrentMap.
        return new NonNullConcurrentMap<>();
    }

    public static void ensureDirectory(File directory) throws IOException {
        // mkdirs creates any missing parent directories as well.
        if (!directory.exists() && !directory.mkdirs()) {
            // mkdirs() may fail although the directory exists by now, so check again
            if (!directory.isDirectory()) {
                throw new IOException("Could not create directory at " + directory);
            }
        }
    }

    public static void copyPreferences(final SharedPreferences source, final SharedPreferences target) {
        final SharedPreferences.Editor editor = target.edit();
        // String, string-set, int, long, float and boolean values are copied; other types and null
        // values match no branch and are skipped. Keys in the target that are absent from the
        // source are kept, not cleared.
        for (final Map.Entry<String, ?> entry : source.getAll().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                //noinspection unchecked
                editor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        // apply updates the in-memory target at once and writes to disk in the background, without
        // reporting failures.
        editor.apply();
    }

    public static <T> T readSerializedFile(Context context, String fileName, Class<T> exclass) {
        T object = null;
        // Outermost stream opened so far; closing it closes the ones it wraps
        InputStream stream = null;
        try {
            // A missing file is logged at INFO and gives null; a class not found, a type mismatch
            // with exclass, or any other read error is logged at SEVERE and also gives null. For
            // example, a file holding an Integer read with exclass String fails the cast and
            // returns null.
            stream = context.openFileInput(fileName);
            final BufferedInputStream buffer = new BufferedInputStream(stream);
            stream = buffer;
            final ObjectInputStream inputStream = new ObjectInputStream(buffer);
            stream = inputStream;

            // The inner try keeps read errors apart from open errors, so the log says which stage
            // failed.
            try {
                object = exclass.cast(inputStream.readObject());
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to find class %s", e.getMessage()));
            } catch (ClassCastException e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to cast object %s", e.getMessage()));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to read object %s", e.getMessage()));
            }
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.INFO, String.format("File not found %s", e.getMessage()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Failed to open %s file for reading %s", fileName, e.getMessage()));
        }
        // Closing happens after both the success and the failure paths, and a failed close is only
        // logged.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to close %s file for reading %s", fileName, e.getMessage()));
            }
        }
        return object;
    }

    public static <T> void writeSerializedFile(T object, Context context, String fileName) {
        // Outermost stream opened so far; closing it flushes and closes the ones it wraps
        OutputStream stream = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file. A NotSerializableException
            // is logged by the inner catch; any other failure is logged by the outer one.
            stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            final BufferedOutputStream buffer = new BufferedOutputStream(stream);
            stream = buffer;
            final ObjectOutputStream outputStream = new ObjectOutputStream(buffer);
            stream = outputStream;
            try {
                outputStream.writeObject(object);
            } catch (NotSerializableException e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to serialize %s", e.getMessage()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format("Failed to open %s file for reading %s", fileName, e.getMessage()));
        }
        // Closing the outermost stream flushes the object and buffered streams into the file, so
        // the data is complete only after this close.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Failed to close %s file for reading %s", fileName, e.getMessage()));
            }
        }
    }

    public static void mergeJsonArrays(@NonNull JSONArray target, @NonNull JSONArray source) {
        int targetLength = target.length();
        int sourceLength = source.length();
        // Merges by position: at shared indices, nested objects or arrays merge recursively and
        // any other source value replaces the target's; extra source elements are appended; target
        // elements beyond the source's length stay. For example target [1, {"a":1}] with source
        // [2, {"b":2}, 3] becomes [2, {"a":1, "b":2}, 3].
        int commonLength = Math.min(targetLength, sourceLength);

        for (int i = 0; i < commonLength; i++) {
            Object s = source.opt(i);
            // Only Java-null slots are skipped, leaving the target's value; JSONObject.NULL is a
            // real value and does overwrite.
            if (s == null) {
                continue;
            }

            Object t = target.opt(i);
            if (t != null) {
                if (t instanceof JSONObject && s instanceof JSONObject) {
                    mergeJsonObjects((JSONObject) t, (JSONObject) s);
                    continue;
                } else if (t instanceof JSONArray && s instanceof JSONArray) {
                    mergeJsonArrays((JSONArray) t, (JSONArray) s);
                    continue;
                }
            }

            try {
                // put throws for a non-finite number, and the target then keeps its old element at
                // that index.
                target.put(i, s);
            } catch (JSONException e) {
                /* Do nothing */
            }
        }

        for (int i = commonLength; i < sourceLength; i++) {
            Object s = source.opt(i);
            if (s == null) {
                continue;
            }

            // Appended source values are the same instances, not copies, so later changes to them
            // show in both arrays.
            target.put(s);
        }
    }

    public static void mergeJsonObjects(@NonNull JSONObject target, @NonNull JSONObject source) {
        // Same rules as mergeJsonArrays, keyed by name; target keys absent from the source are
        // left alone. For example target {"a":{"x":1}, "b":1} with source {"a":{"y":2}, "b":[1]}
        // becomes {"a":{"x":1, "y":2}, "b":[1]}.
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            Object s = source.opt(key);
            if (s == null) {
                continue;
            }

            Object t = target.opt(key);
            if (t != null) {
                if (t instanceof JSONObject && s instanceof JSONObject) {
                    mergeJsonObjects((JSONObject) t, (JSONObject) s);
                    continue;
                } else if (t instanceof JSONArray && s instanceof JSONArray) {
                    mergeJsonArrays((JSONArray) t, (JSONArray) s);
                    continue;
                }
            }

            try {
                // Values placed in the target are the source's own instances, so nested objects
                // end up shared between the two.
                target.put(key, s);
            } catch (JSONException e) {
                /* Do nothing */
            }
        }
    }

    public static JSONObject copyJsonObject(@NonNull JSONObject source) {
        // A shallow copy: nested objects and arrays are shared with the source, while
        // JSONObject.NULL values are copied as they are.
        JSONObject copy = new JSONObject();

        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = source.opt(key);
            if (value == null) {
                continue;
            }
            try {
                copy.put(key, value);
            } catch (JSONException e) {
                /* Do nothing */
            }
        }

        return copy;
    }

    public static void registerMeasurementTrigger(Context context, String uri) {
        // SdkExtensions exists only from API 30, so older releases return before it is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        int version = SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
        // Registration needs ad services extension version 4 or higher; lower versions return
        // without doing anything.
        if (version < 4) {
            return;
        }

        MeasurementManager measurementManager = SdkUtils.getSystemServiceByClass(context, MeasurementManager.class);
        if (measurementManager != null) {
            // No executor or receiver is passed, so no result or error from the registration ever
            // reaches this code.
            measurementManager.registerTrigger(Uri.parse(uri), null, (android.os.OutcomeReceiver<Object, Exception>) null);
        }
    }

    public static String[] getSupportedAbis() {
        // Build.SUPPORTED_ABIS exists from API 21 and lists ABIs in order of preference; older
        // releases get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        return null;
    }

    public static String getLegacyCpuAbi() {
        // Build.CPU_ABI is read only below API 21; newer releases get "".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Build.CPU_ABI;
        }
        return "";
    }

    public static String getPrimaryAbi() {
        String[] supportedAbi;
        // Returns the most preferred ABI, e.g. "arm64-v8a"; an empty or null list falls back to
        // getLegacyCpuAbi, which gives "" on API 21 and above.
        if ((supportedAbi = getSupportedAbis()) != null && supportedAbi.length != 0) {
            return supportedAbi[0];
        }
        return getLegacyCpuAbi();
    }

    public SdkUtils() {
        // The constructor is public but always throws, so both direct and reflective construction
        // fail.
        throw new AssertionError("No instances");
    }
}
