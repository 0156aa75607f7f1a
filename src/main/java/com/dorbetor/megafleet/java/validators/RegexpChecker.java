package com.dorbetor.megafleet.java.validators;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Passes a string when the whole of it, trimmed, matches a pattern. The nickname pattern holds the
 * 5..12 length itself, since login checks no length.
 */
public class RegexpChecker extends BaseValidatorConditionChecker {
    //region Constants
    private static final String NICKNAME_REGEXP = "[A-Za-z0-9]{" + MIN_NICKNAME_LENGHT + "," + MAX_NICKNAME_LENGHT + "}";
    /**
     * At least six characters with no whitespace and no upper bound. Outer spaces are trimmed
     * first, so " abc123 " passes and "abc 123" fails.
     */
    private static final String PASSWORD_REGEXP = "\\S{6,}";
    //endregion Constants

    //region Fields
    private Pattern pattern_;
    //endregion Fields

    //region Constructors
    private RegexpChecker(Pattern pattern, String errorMessage) {
        super(errorMessage);
        pattern_ = pattern;
    }
    //endregion Constructors

    public static RegexpChecker createEmailRegexpChecker(String errorMessage) {
        return new RegexpChecker(Patterns.EMAIL_ADDRESS, errorMessage);
    }

    public static RegexpChecker createNicknameRegexpChecker(String errorMessage) {
        // With the 5 and 12 bounds the pattern reads [A-Za-z0-9]{5,12}. A new Pattern is compiled
        // on every call.
        return new RegexpChecker(Pattern.compile(NICKNAME_REGEXP), errorMessage);
    }

    public static RegexpChecker createPasswordRegexpChecker(String errorMessage) {
        return new RegexpChecker(Pattern.compile(PASSWORD_REGEXP), errorMessage);
    }

    @Override
    public boolean checkCondition(String stringToValidate) {
        // matches() needs the whole trimmed string to fit the pattern, not a part of it. Null
        // always fails.
        return stringToValidate != null && pattern_.matcher(stringToValidate.trim()).matches();
    }
}
