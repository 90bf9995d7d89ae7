/*
 * Wraps a SharedPreferences file so that every key and value is stored as Base64 text of a
 * PBEWithMD5AndDES ciphertext. The device's ANDROID_ID, or a fixed numeric string when it is
 * unavailable, serves as both password and salt. Lookups by key work only because encrypting the
 * same key always gives the same ciphertext, since the salt and iteration count are fixed.
 * EncryptedEditor turns every typed put into an encrypted string. The getters encrypt the key,
 * fetch the string, decrypt it and parse it back.
 */
package com.fensavel.gael_clientes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.spec.KeySpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

@SuppressWarnings("ALL")
public class EncryptedSharedPreferences implements SharedPreferences
{
    /**
     * Static and shared by every instance. Each constructor call overwrites the password and salt
     * for all instances.
     */
    private static char[] password;
    private static byte[] salt;
    protected SharedPreferences delegate;

    public EncryptedSharedPreferences(Context context, SharedPreferences delegate)
    {
        String pwd;

        this.delegate = delegate;

        try
        {
            pwd = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A null or empty ID falls back to the fixed string, so the cipher always gets a
            // non-empty password and salt.
            if (pwd == null || pwd.length() == 0)
                pwd = Integer.toString(1234567890);
        }
        catch (Exception ex)
        {
            pwd = Integer.toString(1234567890);
        }

        setPassword(pwd);
        setSalt(pwd);
    }

    /**
     * Determines if a given string represents a boolean value.
     *
     * @param str the string to test
     * @return {@code true} if the string was parsable as a boolean, {@code false} otherwise
     */
    final private boolean isBooleanString(String str)
    {
        return "true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str);
    }

    /**
     * Uses the application context so the returned object keeps no reference to an activity.
     */
    public synchronized static EncryptedSharedPreferences create(Context context, String name, int mode)
    {
        context = context.getApplicationContext();

        SharedPreferences delegatePreference = context.getSharedPreferences(name, mode);

        return new EncryptedSharedPreferences(context, delegatePreference);
    }

    public static void setPassword(String pwd)
    {
        password = pwd.toCharArray();
    }

    /**
     * UTF-8 is always supported on the platform, so the RuntimeException branch is not expected to
     * run.
     */
    public static void setSalt(String pwd)
    {
        try
        {
            salt = pwd.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses encrypt. It Base64-decodes with default flags, then decrypts with the same
     * password, salt and 20 iterations, and reads the bytes as UTF-8. Null, empty and
     * undecryptable input all give an empty string, so callers see no difference between a stored
     * empty value and unreadable data.
     */
    protected String decrypt(String value)
    {
        String result = "";

        try
        {
            // Taken before the null checks so that the unlock in finally always pairs with it,
            // including on the early returns.
            ActivityHelper.lock();

            if (value == null)
                return "";

            if (value.length() == 0)
                return "";

            byte[] dec = Base64.decode(value, 0);

            KeySpec keySpec = new PBEKeySpec(password);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");

            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // The salt and the 20 iterations must match encrypt exactly; otherwise doFinal throws
            // and the method returns an empty string.
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));

            result = new String(pbeCipher.doFinal(dec), "UTF-8");
        }
        catch (Exception ignore)
        {
        }
        finally
        {
            ActivityHelper.unlock();
        }

        return result;
    }

    /**
     * Returns the Base64 ciphertext of the value's UTF-8 bytes, or an empty string for null, empty
     * input or a cipher failure. Because of this, a null key and an empty key both map to the same
     * stored key.
     */
    protected String encrypt(String value)
    {
        String result = "";

        try
        {
            ActivityHelper.lock();

            if (value == null)
                return "";

            if (value.length() == 0)
                return "";

            byte[] clean = value.getBytes("UTF-8");

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");

            KeySpec keySpec = new PBEKeySpec(password);

            SecretKey key = keyFactory.generateSecret(keySpec);

            // Create PBE Cipher
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");

            // Initialize PBE Cipher with key and parameters
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));

            // Encrypt the cleartext
            byte[] encrypt = pbeCipher.doFinal(clean);

            // Flag 2 is Base64.NO_WRAP, so the stored text has no line breaks.
            result = new String(Base64.encode(encrypt, 2), "UTF-8");
        }
        catch (Exception ignored)
        {
        }
        finally
        {
            ActivityHelper.unlock();
        }

        return result;
    }

    /**
     * Editor whose standard put and remove methods forward to the putEncrypted and removeKey
     * variants, so every entry reaches the delegate as an encrypted string. It opens one delegate
     * editor when created, and all changes made through it are written together on commit or
     * apply.
     */
    public class EncryptedEditor implements Editor
    {
        protected Editor delegate;

        @SuppressLint("CommitPrefEdits")
        public EncryptedEditor()
        {
            delegate = EncryptedSharedPreferences.this.delegate.edit();
        }

        public EncryptedEditor clearAll()
        {
            delegate.clear();
            return this;
        }

        /**
         * Commits synchronously through the delegate instead of deferring the write.
         */
        public void apply()
        {
            delegate.commit();
        }

        /**
         * Booleans are stored as the encrypted text true or false, which getBoolean checks with
         * isBooleanString before parsing.
         */
        public EncryptedEditor putEncryptedBoolean(String key, boolean value)
        {
            delegate.putString(encrypt(key), encrypt(Boolean.toString(value)));

            return this;
        }

        public EncryptedEditor putEncryptedFloat(String key, float value)
        {
            delegate.putString(encrypt(key), encrypt(Float.toString(value)));

            return this;
        }

        public EncryptedEditor clear()
        {
            clearAll();
            return this;
        }

        public boolean commit()
        {
            return delegate.commit();
        }

        public EncryptedEditor putEncryptedInt(String key, int value)
        {
            delegate.putString(encrypt(key), encrypt(Integer.toString(value)));

            return this;
        }

        public EncryptedEditor putEncryptedLong(String key, long value)
        {
            delegate.putString(encrypt(key), encrypt(Long.toString(value)));

            return this;
        }

        public EncryptedEditor putEncryptedString(String key, String value)
        {
            delegate.putString(encrypt(key), encrypt(value));

            return this;
        }

        public EncryptedEditor removeKey(String key)
        {
            delegate.remove(encrypt(key));
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putBoolean(String key, boolean value)
        {
            putEncryptedBoolean(key, value);
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putFloat(String key, float value)
        {
            putEncryptedFloat(key, value);
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putInt(String key, int value)
        {
            putEncryptedInt(key, value);
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putLong(String key, long value)
        {
            putEncryptedLong(key, value);
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putString(String key, String value)
        {
            putEncryptedString(key, value);
            return this;
        }

        @Override
        public android.content.SharedPreferences.Editor putStringSet(String key, Set<String> values)
        {
            throw new RuntimeException("Falta!!!");
        }

        @Override
        public android.content.SharedPreferences.Editor remove(String key)
        {
            removeKey(key);
            return this;
        }
    }

    public EncryptedEditor edit()
    {
        return new EncryptedEditor();
    }

    public boolean contains(String key)
    {
        // Looks up the encrypted form of the key, the same form the editor writes.
        return delegate.contains(encrypt(key));
    }

    public Map<String, ?> getAll()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * A missing entry, or one whose decrypted text is not true or false in any letter case,
     * returns defValue. For example, stored text TRUE parses to true.
     */
    public boolean getBoolean(String key, boolean defValue)
    {
        String v;

        try
        {
            v = delegate.getString(encrypt(key), null);
        }
        catch (ClassCastException e)
        {
            // Try to get a plain value
            return delegate.getBoolean(encrypt(key), defValue);
        }

        String value = decrypt(v);

        return v != null && isBooleanString(value) ? Boolean.parseBoolean(value) : defValue;
    }

    /**
     * A missing or undecryptable entry decrypts to an empty string. Float.parseFloat rejects that,
     * so defValue comes back through the NumberFormatException branch.
     */
    public float getFloat(String key, float defValue)
    {
        String v;

        try
        {
            v = delegate.getString(encrypt(key), null);
        }
        catch (ClassCastException e)
        {
            // Try to get a plain value
            return delegate.getFloat(encrypt(key), defValue);
        }

        try
        {
            return Float.parseFloat(decrypt(v));
        }
        catch (NumberFormatException nfe)
        {
            return defValue;
        }
    }

    /**
     * Follows the same path as getFloat. Absent or unreadable entries fall back to defValue, and
     * so does text outside int range, such as a large value written with putLong.
     */
    public int getInt(String key, int defValue)
    {
        String v;

        try
        {
            v = delegate.getString(encrypt(key), null);
        }
        catch (ClassCastException e)
        {
            // Try to get a plain value
            return delegate.getInt(encrypt(key), defValue);
        }

        try
        {
            return Integer.parseInt(decrypt(v));
        }
        catch (NumberFormatException nfe)
        {
            return defValue;
        }
    }

    /**
     * Follows the same path as getInt, parsing the decrypted text as a long and returning defValue
     * when it cannot.
     */
    public long getLong(String key, long defValue)
    {
        String v;

        try
        {
            v = delegate.getString(encrypt(key), null);
        }
        catch (ClassCastException e)
        {
            // Try to get a plain value
            return delegate.getLong(encrypt(key), defValue);
        }

        try
        {
            return Long.parseLong(decrypt(v));
        }
        catch (NumberFormatException nfe)
        {
            return defValue;
        }
    }

    /**
     * An entry that exists but cannot be decrypted returns an empty string, not defValue. This
     * getter has no ClassCastException branch, so a non-string entry is not read as a plain value.
     */
    public String getString(String key, String defValue)
    {
        String v = delegate.getString(encrypt(key), null);
        return v != null ? decrypt(v) : defValue;
    }

    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        throw new RuntimeException("Falta!!!");
    }

    /**
     * Listeners are registered on the delegate, so the keys they receive are the encrypted key
     * strings.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
