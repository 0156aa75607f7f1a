/*
 * Base for string validators: subclasses decide pass or fail in checkCondition, while the base
 * holds an error message that defaults to "Error" and can be replaced at any time.
 */
package com.dorbetor.megafleet.java.validators;

public abstract class BaseValidatorConditionChecker {
    //region Constants
    public static final int MIN_NICKNAME_LENGHT = 5;
    /**
     * Length limits shared with subclasses; nothing in this class applies them itself.
     */
    public static final int MAX_NICKNAME_LENGHT = 12;
    public static final int MAX_EMAIL_LENGHT = 255;
    //endregion Constants

    //region Fields
    private String errorMessage_;
    //endregion Fields

    //region Properties
    public void setErrorMessage(String value) {
        errorMessage_ = value;
    }

    public String getErrorMessage() {
        return errorMessage_;
    }
    //endregion Properties

    //region Constructors
    public BaseValidatorConditionChecker() {
        setErrorMessage("Error");
    }

    public BaseValidatorConditionChecker(String message) {
        setErrorMessage(message);
    }
    //endregion Constructors

    public abstract boolean checkCondition(String stringToValidate);
}
