/*
 * Stateless helpers for string blanking and for converting between Date and an ISO-style UTC
 * string. Others export contacts and phone numbers to JSON, load images, compute distances, show
 * dialogs, and check the network and geocoding. Helpers that need a context take it from
 * StaticContext, so they rely on the application having been created. The models' import, export
 * and sorting depend on the date format and the distance computed here.
 */
package com.cyvovel.whim.utilities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyvovel.whim.models.JSONModel;
import com.cyvovel.whim.models.WhimLocation;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utilities {

    /*
    Strings
     */
    public static String blankIfEmpty(String string) {
        // Null and empty both map to "", so the toJSON methods send a blank string instead of
        // dropping the key.
        if (string == null || string.length() == 0) { return ""; } return string;
    }

    /*
    ISODate conversion
     */
    public static Date stringToDate(String string) {
        Date date = new Date();
        // Null or empty input yields the current time. Text that does not match the format yields
        // null, which Whim replaces with the current time.
        if (string == null || string.length() == 0) { return date; }
        try {
            // The Z is a literal, not a zone pattern, so the zone is fixed by setting UTC below.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = format.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public static String dateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String string = format.format(date);
        Log.d("TEST", string);
        return string;
    }

    public static String dateToTimeString(Date date) {
        DateTime dateTime = new DateTime(date);
        int hours = dateTime.getHourOfDay();
        String ampm = hours >= 12 ? "pm": "am";
        // Hours are converted to 12-hour form: 0 becomes "12" am, 13 becomes "1" pm, and 12 gives
        // "0" and then "12" pm. Minutes are zero-padded, so 9:05 reads "9:05 am". The default time
        // zone is used.
        String hoursString = hours >= 12 ? hours - 12 + "": hours + "";
        if (hoursString.equals("0")) { hoursString = "12"; }
        String minsString = dateTime.getMinuteOfHour() + "";
        if (minsString.length() == 1) { minsString = "0" + minsString; }
        return hoursString + ":" + minsString + " " + ampm;
    }

    /*
    Contact methods
     */
    public static JSONArray getAllContacts(Context context) {
        JSONArray contactsList = new JSONArray();
        ContentResolver contentResolver = StaticContext.getAppContext().getContentResolver();
        Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        // Each phone row becomes one contact, so a person with two numbers appears twice.
        while (phones.moveToNext())
        {
            String contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            JSONObject contact = new JSONObject();

            /* Split name into first and last */
            JSONObject name = new JSONObject();
            // Only the first two whitespace-separated tokens are kept: "A B C" gives first "A" and
            // last "B".
            String[] splited = contactName.split("\\s+");
            try {
                name.put("first", splited.length > 0 ? splited[0] : "");
                name.put("last", splited.length > 1 ? splited[1] : "");

                contact.put("name", name);
                contact.put("phone", phoneToInternational(phoneNumber));
                contactsList.put(contact);
            } catch (Exception e) {  }
        }
        phones.close();
        return contactsList;
    }

    public static String phoneToInternational(String phone) {
        // Keeps only digits and a plus before parsing with region US; a number that starts with a
        // plus keeps its own country code.
        String newPhone = phone.replaceAll("[^0-9+]", "");
        // Example: "(555) 123-4567" is stripped to "5551234567" and formatted as "+15551234567".
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            number = phoneUtil.parse(newPhone, "US");
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }


    /*
    Image methods
     */
    public static Drawable LoadImageFromWebOperations(String url) {
        // The stream is closed by try-with-resources, and any failure, including a bad URL,
        // returns null.
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            Drawable d = Drawable.createFromStream(is, "src name");
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /*
    Math
     */
    public static double metersToMiles(int meters) {
        // Example: 804 meters is 0.4996 miles, rounded to 0.5.
        return round(meters/1609.34, 2);
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        // The spherical law of cosines, applied to degrees converted to radians, gives the cosine
        // of the central angle.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can put the cosine of two nearly equal points just above 1, where acos is NaN.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // The angle in degrees times 60 gives nautical miles, and times 1.1515 gives statute
        // miles; the result is rounded to 0.01 mile.
        dist = dist * 60 * 1.1515;
        return round(dist, 2);
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // BigDecimal takes the exact binary value, so 1.005, which is stored just below that
        // value, rounds to 1.0 rather than 1.01.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /*
    Miscellaneous
     */
    public static JSONArray arrayListToJSON(ArrayList<String> arrayList) {
        JSONArray toReturn = new JSONArray();
        for (String string : arrayList) {
            toReturn.put(string);
        }
        return toReturn;
    }

    /*
    Timestamp
     */
    public static String getTimeStamp() {
        // Returns the current time in the same UTC format as dateToString.
        return Utilities.dateToString(new Date());
    }

    /*
    Ok dialog box
     */
    public static void alertDialog(Context context, String messageText, String buttonText) {
        // Must run on the UI thread; the single button just cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageText)
                .setCancelable(true)
                .setPositiveButton(buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void noInternetDialog(final Context context) {
        // The web services call this from their background threads, so it is shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                alertDialog(context, "No internet detected. Please connect to the Internet.", "Okay");
            }
        });
    }

    public static boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) StaticContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public static JSONModel.Coordinate getCoordinateFromAddress(WhimLocation whimLocation) {
        Geocoder coder = new Geocoder(StaticContext.getAppContext());
        List<Address> address;
        JSONModel.Coordinate point = null;
        try {
            // Asks for up to 5 matches for totalAddress and uses the first.
            address = coder.getFromLocationName(whimLocation.totalAddress, 5);
            if (address == null) {
                return null;
            }
            Address location = address.get(0);
            point = new JSONModel.Coordinate(location.getLatitude(), location.getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
            point = new JSONModel.Coordinate(0,0);
        }
        return point;
    }
}
