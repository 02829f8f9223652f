/*
 * Shared helpers for the agent, reached through a lazily created instance or through static
 * methods. They cover JSON merging and parsing, properties loading, SHA-256 file checksums, date
 * formatting, conversion of persistence DataObject rows to JSON, and copying files out of the
 * server home. File reads go through ASFileAccessUtil.readFileFromServer. Several methods put
 * ASSystemPropertiesHandler.getServerHome() in front of the path they are given, so those callers
 * pass paths relative to that directory. A missing file gives null or empty results instead of an
 * exception, while read and parse errors are logged and rethrown.
 */
package com.calvodex.meagent.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEApplicationUtil {

    private static MEApplicationUtil meApplicationUtil = null;

    private static final Logger LOGGER = MELoggerHandler.getServerLogger();

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static MEApplicationUtil getInstance() {

        if (meApplicationUtil == null) {
            meApplicationUtil = new MEApplicationUtil();
        }

        return meApplicationUtil;
    }

    /**
     * obj1's keys are copied first and obj2's after them, so obj2 wins on duplicate keys:
     * {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. A null argument fails with
     * NullPointerException at keys().
     */
    public JSONObject mergeJson(JSONObject obj1, JSONObject obj2) {

        JSONObject merged = new JSONObject();

        JSONObject[] objs = new JSONObject[]{obj1, obj2};

        for (JSONObject obj : objs) {
            Iterator it = obj.keys();

            while (it.hasNext()) {
                String key = (String) it.next();

                merged.put(key, obj.get(key));
            }
        }

        return merged;
    }

    /**
     * Null arrays among the arguments are skipped. optJSONObject yields null for any entry that is
     * not a JSON object, and that null is what gets appended.
     */
    public JSONArray mergeMultiJsonArray(JSONArray... objs) {
        JSONArray outArray = new JSONArray();

        for (JSONArray array : objs) {
            for (int i = 0; array != null && i < array.length(); i++) {
                outArray.put(array.optJSONObject(i));
            }
        }

        return outArray;
    }

    /**
     * Lines are joined without their line breaks, which JSON does not need outside string values.
     * The caller's stream is always closed here. JSONException from bad content is not caught and
     * reaches the caller.
     */
    public JSONArray readJSONArray(InputStream ism) throws IOException {

        JSONArray props = null;

        try {

            BufferedReader bR = new BufferedReader(new InputStreamReader(ism));

            String line = "";
            StringBuilder responseStrBuilder = new StringBuilder();

            while ((line = bR.readLine()) != null) {
                responseStrBuilder.append(line);
            }
            ism.close();
            props = new JSONArray(responseStrBuilder.toString());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Caught exception while reading properties from InputStream: ", e);
            throw e;
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while reading properties from InputStream: ", ex);
            }
        }

        return props;
    }

    public JSONArray readJSONArray(String confFileName) throws Exception {

        // The literal matches two consecutive backslashes, and each such pair becomes the platform
        // separator. The server home is then prefixed with no separator added, so the argument
        // must start with one: "/conf/a.json" becomes "<home>/conf/a.json".
        confFileName = confFileName.replace("\\\\", File.separator);
        confFileName = ASSystemPropertiesHandler.getServerHome() + confFileName;

        LOGGER.log(Level.FINE, "Config Name: " + confFileName);

        JSONArray props = null;
        InputStream ism = null;

        try {

            // A missing file is not an error: the method returns null.
            if (new File(confFileName).exists()) {
                ism = ASFileAccessUtil.readFileFromServer(confFileName);
                BufferedReader bR = new BufferedReader(new InputStreamReader(ism));

                String line = "";
                StringBuilder responseStrBuilder = new StringBuilder();

                while ((line = bR.readLine()) != null) {
                    responseStrBuilder.append(line);
                }
                ism.close();
                props = new JSONArray(responseStrBuilder.toString());
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception while reading properties from file: " + confFileName, ex);
            throw ex;
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            }
        }

        return props;
    }

    /**
     * The path is used exactly as given, with no server-home prefix. A missing file yields an
     * empty Properties object plus a warning.
     */
    public Properties readProperties(String confFileName) throws Exception {

        Properties props = new Properties();
        InputStream ism = null;

        try {

            if (new File(confFileName).exists()) {
                ism = ASFileAccessUtil.readFileFromServer(confFileName);
                props.load(ism);
            } else {
                LOGGER.log(Level.WARNING, "File NOT FOUND: " + confFileName);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            throw ex;
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: " + confFileName, ex);
            }
        }

        return props;
    }

    /**
     * The file is hashed in 1 KB chunks, and the result is returned as 64 lowercase hex
     * characters.
     */
    public String getSHA256CheckSum(String filePath) throws Exception {

        String checksum = null;
        InputStream fis =null;
        try {
            StringBuilder sb = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            fis = ASFileAccessUtil.readFileFromServer(filePath);
            byte[] dataBytes = new byte[1024];

            int nread = 0;

            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();

            for (int i = 0; i < mdbytes.length; i++) {

                // Adding 0x100 forces three hex digits, and the first is then dropped to keep a
                // two-digit form: byte 0x0a becomes 0x10a, then "10a", then "0a".
                sb.append(Integer.toString((mdbytes[i]& 0xff) + 0x100, 16).substring(1));
            }

            checksum = sb.toString();

            LOGGER.log(Level.INFO, "Generate SHA 256 Checksum for file {0}", filePath);

        } catch (Exception ex) {
            checksum = null;
            LOGGER.log(Level.SEVERE, "Exception in getSHA256CheckSum for filePath: {0} {1}", new Object[]{filePath, ex});
            throw ex;
        }
        finally{
            try{
               if(fis!=null){
                   fis.close();
               }
            }catch(Exception ex){
               LOGGER.log(Level.SEVERE, "Exception in getSHA256CheckSum closing for filePath: {0} {1}", new Object[]{filePath, ex});
            }
        }
        return checksum;
    }

    /**
     * The argument is epoch milliseconds. Output uses a 12-hour clock with an AM/PM marker, the
     * default locale and the default time zone.
     */
    public String getDate(long time) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");

        return dateFormatter.format(time);
    }

    /**
     * A null string gives null, and malformed text throws JSONException.
     */
    public JSONObject convertStringToJSONObject(String str) throws JSONException {

        JSONObject jsonData = null;

        if (str != null) {
            jsonData = new JSONObject(str);
        }

        return jsonData;
    }

    /**
     * Each row of the named table becomes one JSONObject keyed by column name, in the order
     * getRows returns them.
     */
    public JSONArray convertDOtoJSONArray(DataObject dataObject, String tableName) throws DataAccessException {

        JSONArray res = new JSONArray();

        Iterator rowItr = dataObject.getRows(tableName);

        while (rowItr.hasNext()) {

            JSONObject jsonRow = new JSONObject();

            Row row = (Row) rowItr.next();

            for (Object columnName : row.getColumns()) {

                String column = String.valueOf(columnName);

                jsonRow.put(column, row.get(column));
            }

            res.put(jsonRow);
        }

        return res;
    }

    /**
     * The iterator is consumed. One value is added per row, nulls included.
     */
    public static List getColumnValuesAsList(Iterator itr, String columnName) {

        ArrayList list = new ArrayList();

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object key = row.get(columnName);
            list.add(key);
        }

        return list;
    }

    /**
     * Null, "", "--" and a single space count as empty. Two spaces or other whitespace do not.
     */
    public static boolean isEmptyString(String msg) {

        if (msg == null || msg.isEmpty() || msg.equals("--") || msg.equals(" ")) {
            return true;
        }

        return false;
    }

    /**
     * The source path is relative to the server home and joined by plain concatenation. The method
     * returns false without copying when the source is missing or the target is null or empty.
     * Copy errors reach the caller as exceptions.
     */
    public static boolean copyFileToMeAgentRootDir(String localFileUrl, String targetFile) throws Exception {

        localFileUrl = ASSystemPropertiesHandler.getServerHome() + localFileUrl;

        if(!(new File(localFileUrl).exists()) || targetFile == null || targetFile.isEmpty()){
                LOGGER.log(Level.INFO, "copy File To Me Agent Root Directory: "+localFileUrl+" not found or target file path is empty.");
            return false;
        }

        LOGGER.log(Level.INFO, "copy file from {0} to {1}", new Object[]{localFileUrl, targetFile});

        ASApiFactoryProvider.getFileAccessAPI().copyFile(localFileUrl, targetFile);

        return true;
    }
    /**
     * Seconds since the epoch, with the fractional part cut off by integer division.
     */
    public static Long getCurrentTime(){
    	return System.currentTimeMillis()/1000 ;
    }

}
