/*
 * Gson deserializer that turns a gender string into UserInfoGender without regard to case or
 * surrounding spaces, returning UNSPECIFIED for empty or unrecognized values.
 */
package ch.sbb.spc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserInfoGenderDeserializer implements JsonDeserializer<UserInfoGender> {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserInfoGenderDeserializer.class);

	@Override
	public UserInfoGender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
		try {
			if (!StringUtils.isEmpty(json.getAsString())) {
				// Trims and upper-cases the text before lookup, so " x " is looked up as "X";
				// Locale.ROOT avoids locale-specific case rules such as the Turkish dotted i.
				return UserInfoGender.valueOf(json.getAsString().trim().toUpperCase(Locale.ROOT));
			}
		} catch (IllegalArgumentException e) {
			// if the name could not be deserialized into the enum, return UNSPECIFIED
			LOGGER.error("UserInfoGender conversion failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			// Enum valueOf throws IllegalArgumentException when no constant matches the name.
			return UserInfoGender.UNSPECIFIED;
		} catch (JsonParseException e) {
			// if the name could not be deserialized into the enum, return UNSPECIFIED
			LOGGER.error("UserInfoGender conversion failed: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			return UserInfoGender.UNSPECIFIED;		}
		// Reached when the string is empty.
		return UserInfoGender.UNSPECIFIED;
	}

}
