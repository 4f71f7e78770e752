/*
 * Static text helpers: reading a stream into a string, random UUIDs, an email regex check, a hex
 * HMAC-SHA256 checksum, and lenient parsers that turn null, blank or malformed input into 0 or
 * false instead of throwing.
 */
package com.veldavel.ozonerider.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
    public static String convertStreamToString(InputStream is)
            throws IOException {
        // A null stream yields an empty string rather than an exception; otherwise the bytes are
        // decoded as UTF-8 and copied up to 1024 characters at a time until read returns -1.
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            String result = writer.toString();

            writer.close();
            return result;
        } else {
            return "";
        }
    }


    public static String getUniqueUUID() {
        return UUID.randomUUID().toString();
    }
    
    public static boolean emailValidator(String email) {
    	String regExpn = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    	CharSequence inputStr = email;
    	Pattern pattern = Pattern.compile(regExpn);
    	Matcher matcher = pattern.matcher(inputStr);
    	if(matcher.matches())
    		return true;
    	else
    		return false;
    	  } 

    public static String calculateCheckSumForService(String data, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // Key and data become bytes through the platform default charset, so the result for
            // non-ASCII input depends on the device's charset.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] digest = sha256_HMAC.doFinal(data.getBytes());

            String hex = "";
            for (byte b : digest) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character string; a negative byte such as -1 formats as ff.
                hex += String.format("%02x", b);
            }
            return hex;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
        }

    }

    public static int getInt(String number) {
        int val = 0;

        if (number != null && !number.equalsIgnoreCase("")) {
            try {
                // A parse failure leaves val at 0, so both "12a" and " 5" return 0, because
                // parseInt does not trim whitespace.
                val = Integer.parseInt(number);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return val;
    }
    public static boolean getBoolean(String number) {
        boolean val = false;

        if (number != null && !number.equalsIgnoreCase("")) {
            try {
                // parseBoolean accepts only "true" in any letter case, so "yes" or "1" give false.
                val = Boolean.parseBoolean(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return val;
    }

    public static float getFloat(String number) {
        float val = 0;

        if (number != null && !number.equalsIgnoreCase("") && !number.equalsIgnoreCase(".")) {
            try {
                // Commas are removed first so that grouped values parse, turning "1,234.5" into
                // 1234.5; a lone "." is rejected above and returns 0.
                val = Float.parseFloat(number.replaceAll(",",""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return val;
    }

    public static double getDouble(String number) {
        double val =0;

        if (number != null && !number.equalsIgnoreCase("") && !number.equalsIgnoreCase(".")) {
            try {
                // Same rules as getFloat, parsed at double precision.
                val = Double.parseDouble( number.replaceAll(",","") );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return val;
    }
}
