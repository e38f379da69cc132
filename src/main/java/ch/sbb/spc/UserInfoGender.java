package ch.sbb.spc;

/**
 * Gender of the user info. UserInfoGenderDeserializer maps the JSON text onto these names and
 * anything else onto UNSPECIFIED.
 */
public enum UserInfoGender {
    MALE,
    FEMALE,
    UNSPECIFIED
}
