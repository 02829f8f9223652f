/*
 * Helpers for a server agent that merge JSON objects and arrays, read streams and server files
 * into strings, JSON arrays or Properties, compute a hex SHA-256 of a file, format times, turn
 * persistence DataObject rows into JSON and copy a file from the server home to a target path.
 * Instance methods are reached through one shared instance that is created lazily. No method keeps
 * state between calls, so they can be called in any order. File reads go through
 * ASFileAccessUtil.readFileFromServer, and each stream is closed in a finally block that logs a
 * failed close without rethrowing it.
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

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MEApplicationUtil meApplicationUtil = null;
    private static final Logger LOGGER = MELoggerHandler.getServerLogger();

    public static MEApplicationUtil getInstance() {
        if (meApplicationUtil == null) {
            meApplicationUtil = new MEApplicationUtil();
        }
        return meApplicationUtil;
    }

    /**
     * Copies obj1's keys first and then obj2's, so on a duplicate key obj2 wins: {"a":1,"b":2}
     * merged with {"b":3} gives {"a":1,"b":3}. A null argument fails with a NullPointerException
     * at keys().
     */
    public JSONObject mergeJson(JSONObject obj1, JSONObject obj2) {
        JSONObject merged = new JSONObject();
        JSONObject[] objs = {obj1, obj2};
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
     * The loop condition skips null arrays. optJSONObject gives null for any element that is not a
     * JSON object, so such elements come through as whatever put stores for null. The output keeps
     * the argument order and then the element order.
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
     * Every line, the last included, gets System.lineSeparator() appended, so CRLF input is
     * rewritten with the platform separator. An IOException is logged and the text read so far is
     * returned, not thrown. The platform default charset is used.
     */
    public static String readFileToString(InputStream inputStream) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Caught exception while readFileToString from InputStream: ", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Caught exception while readFileToString from InputStream: ", e);
            }
        }
        return content.toString();
    }

    /**
     * Lines are joined with no separator, which is enough because JSON treats line breaks between
     * tokens as whitespace. An IOException is rethrown after logging. A parse error is not caught
     * here, but the finally block still closes the stream.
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

    /**
     * In Java source the literal "\\\\" is two backslash characters, so each doubled backslash
     * becomes the platform separator. For example, conf\\a.json becomes conf/a.json on Unix. The
     * name is then appended to the server home with no separator added, so it must start with one.
     */
    public JSONArray readJSONArray(String confFileName) throws Exception {
        confFileName = confFileName.replace("\\\\", File.separator);
        confFileName = ASSystemPropertiesHandler.getServerHome() + confFileName;
        LOGGER.log(Level.FINE, "Config Name: " + confFileName);
        JSONArray props = null;
        InputStream ism = null;
        try {
            // When the file does not exist, nothing is read and null is returned instead of an
            // empty array.
            if(new File(confFileName).exists()) {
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
            LOGGER.log(Level.SEVERE, "Caught exception while reading properties from file: "+confFileName, ex);
            throw ex;
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: "+confFileName, ex);
            }
        }
        return props;
    }

    /**
     * Unlike readJSONArray(String), this method uses the path exactly as given, without the
     * server-home prefix. A missing file only logs a warning and returns an empty Properties.
     */
    public Properties readProperties(String confFileName) throws Exception {
        Properties props = new Properties();
        InputStream ism = null;
        try {
            if(new File(confFileName).exists()) {
                ism = ASFileAccessUtil.readFileFromServer(confFileName);
                props.load(ism);
            } else {
                LOGGER.log(Level.WARNING, "File NOT FOUND: "+confFileName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: "+confFileName, ex);
            throw ex;
        } finally {
            try {
                if (ism != null) {
                    ism.close();
                }
            } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: "+confFileName, ex);
            }
        }
        return props;
    }

    /**
     * The file is read in 1024-byte chunks and fed to the digest, so large files are never held in
     * memory. The result is 64 lowercase hex characters. Any failure is logged and rethrown.
     */
    public String getSHA256CheckSum(String filePath) throws Exception {
        String checksum = null;
        InputStream fis = null;
        try {
            StringBuilder sb        = new StringBuilder();
            MessageDigest md        = MessageDigest.getInstance("SHA-256");
            fis                     = ASFileAccessUtil.readFileFromServer(filePath);
            byte[] dataBytes        = new byte[1024];
            int nread               = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md.digest();
            for (int i = 0; i < mdbytes.length; i++) {
              // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
              // zero-pads each byte to two digits: byte 0x0a gives 10+256=266, that is "10a",
              // which becomes "0a".
              sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            checksum = sb.toString();
            LOGGER.log(Level.INFO, "Generate SHA 256 Checksum for file {0}", filePath);
        } catch (Exception ex) {
            checksum = null;
            LOGGER.log(Level.SEVERE, "Exception in getSHA256CheckSum for filePath: {0} {1}",new Object[]{filePath,ex});
            throw ex;
        } finally {
            try {
                if(fis!= null) {
                    fis.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in getSHA256CheckSum closing for filePath: {0} {1}",new Object[]{filePath,ex});
            }

        }
        return checksum;
    }

    public String getDate(long time) {
        // Uses a 12-hour clock (hh) with an AM/PM marker, in the default locale and time zone. A
        // new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        return dateFormatter.format(time);
    }

    /**
     * A null input returns null, while malformed text throws JSONException.
     */
    public JSONObject convertStringToJSONObject(String str) throws JSONException {
        JSONObject jsonData = null;
        if (str != null) {
            jsonData = new JSONObject(str);
        }
        return jsonData;
    }

    /**
     * Builds one JSONObject per row of the named table, keyed by column name, in the order the
     * DataObject returns the rows. In org.json, putting a null value removes the key, so null
     * columns are left out of the row object.
     */
    public JSONArray convertDOtoJSONArray(DataObject dataObject, String tableName) throws DataAccessException {
        JSONArray res = new JSONArray();
        Iterator rowItr = dataObject.getRows(tableName);
        while (rowItr.hasNext()) {
            JSONObject jsonRow = new JSONObject(); // this is the JSONObject which contains attributes as String, and
                                                   // values as object.
            Row row = (Row) rowItr.next();
            Iterator it = row.getColumns().iterator();
            while (it.hasNext()) {
                final String column = String.valueOf(it.next());
                jsonRow.put(column, row.get(column));
            }
            res.put(jsonRow);
        }
        return res;
    }

    /**
     * The iterator must yield Row objects. Each row adds exactly one element in iteration order,
     * and nulls and duplicates are kept.
     */
    public static List getColumnValuesAsList(final Iterator itr, final String columnName) {
        final ArrayList list = new ArrayList();
        while (itr.hasNext()) {
            final Row row = (Row) itr.next();
            final Object key = row.get(columnName);
            list.add(key);
        }
        return list;
    }

    public static boolean isEmptyString(String msg) {
        // Only the literal "--" and a single space count as empty besides null and ""; other
        // whitespace such as two spaces does not.
        if (msg == null || msg.isEmpty() || msg.equals("--") || msg.equals(" ")) {
            return true;
        }
        return false;
    }

    public static boolean copyFileToMeAgentRootDir(String localFileUrl, String targetFile) throws Exception {
        boolean isCopiedSuccessfully = false;
        // The source path is resolved under the server home, but targetFile is used as given.
        localFileUrl = ASSystemPropertiesHandler.getServerHome() + localFileUrl;

        if (new File(localFileUrl).exists() && targetFile != null && !targetFile.isEmpty()) {
            // The flag is set before copyFile runs, so if the copy throws, the exception
            // propagates and true is never returned.
            isCopiedSuccessfully = true;
            LOGGER.log(Level.INFO, "copy file from {0} to {1}", new Object[] {localFileUrl,targetFile});
            ASApiFactoryProvider.getFileAccessAPI().copyFile(localFileUrl, targetFile);
        } else {
            isCopiedSuccessfully = false;
            LOGGER.log(Level.INFO, "copy File To Me Agent Root Directory: " + localFileUrl + " not found or target file path is empty.");
        }
        return isCopiedSuccessfully;
    }

    public static Long getCurrentTime() {
        // Integer division truncates milliseconds to whole seconds: 1234567 ms gives 1234.
        return System.currentTimeMillis()/1000;
    }
}
