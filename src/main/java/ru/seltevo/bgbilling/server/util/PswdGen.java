/*
 * Reads password length limits and the allowed character set from a parameter map, checks whether
 * a password uses only allowed characters, and builds random passwords within these settings from
 * a shared SecureRandom.
 */
package ru.seltevo.bgbilling.server.util;

import java.security.SecureRandom;

import ru.seltevo.common.ParameterMap;

/**
 * Пароли договоров: длина (ключи password.length.min, password.length.max) и допустимые символы
 * (password.chars), генерация случайного пароля.
 */
public class PswdGen
{
    private static final String DEFAULT_CHARS = "0123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

    private static final SecureRandom random = new SecureRandom();

    public static int getPasswordLengthMin(ParameterMap setup)
    {
        return setup.getInt("password.length.min", 5);
    }

    public static int getPasswordLengthMax(ParameterMap setup)
    {
        return setup.getInt("password.length.max", 32);
    }

    public static String getPasswordChars(ParameterMap setup)
    {
        String chars = setup.get("password.chars", null);
        // A missing or empty password.chars falls back to DEFAULT_CHARS, so the returned set is
        // never empty.
        return chars == null || chars.isEmpty() ? DEFAULT_CHARS : chars;
    }

    /**
     * Все ли символы пароля из допустимых.
     */
    public static boolean checkChars(String pswd, String chars)
    {
        // Only the characters are checked, not the length; an empty password returns true.
        for (int i = 0; i < pswd.length(); i++)
        {
            if (chars.indexOf(pswd.charAt(i)) < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Случайный пароль из допустимых символов длиной password.generate.length (не меньше минимальной длины).
     */
    public static String generatePassword(ParameterMap setup)
    {
        int min = getPasswordLengthMin(setup);
        int max = getPasswordLengthMax(setup);
        // password.generate.length is raised to the minimum and then capped at the maximum. For
        // example, with min 5 and max 32, a value of 3 gives 5 and a value of 40 gives 32; if min
        // exceeds max, max wins.
        int length = Math.min(max, Math.max(min, setup.getInt("password.generate.length", 8)));
        String chars = getPasswordChars(setup);
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // The bound passed to nextInt is positive because getPasswordChars never returns an
            // empty string.
            result.append(chars.charAt(random.nextInt(chars.length())));
        }
        return result.toString();
    }
}
