/*
 * Translates payment method identifiers between the Quaberen SDK enum, the Datatrans enum,
 * free-text names and display names, using four unmodifiable tables built once in the static
 * block. Lookups chain together: a name is lowercased and resolved to a Quaberen type, which can
 * then be mapped to a Datatrans type or to a display name. Each step returns null for null input
 * or for an unknown value instead of throwing. The same name lookup drives in-place filtering of
 * option and alias lists. Options are also classified by their ID, and aliases are built either
 * with a marker string or with the serialized, encrypted Datatrans alias.
 */
package ch.glue.fagime.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.datatrans.payment.AliasPaymentMethod;
import ch.glue.fagime.model.ticketing.DataTransAliasPaymentInfo;
import ch.glue.fagime.model.ticketing.MyCardType;
import ch.glue.fagime.model.ticketing.MyPaymentMethod;
import ch.glue.fagime.model.ticketing.PaymentOption;
import ch.quaberen.mobile.android.sdk.registration.model.PaymentMethodType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates payment method types between the Quaberen SDK enum, the Datatrans enum, free-text names
 * and display names. It also recognises and builds aliases whose encryptedPm holds a fixed marker
 * string instead of encrypted data.
 */
public class PaymentMethodHelper {

    /**
     * Log tag for the errors logged by isClassicCreditCardPaymentOption and createPaymentAlias.
     */
    private static final String TAG = PaymentMethodHelper.class.getSimpleName();

    /**
     * Written into encryptedPm instead of encrypted data; isOldTwintPaymentAlias recognises a
     * TWINT alias only by exact, case-sensitive equality with this value.
     */
    public static final String TWINT_DUMMY_ALIAS                = "TWINT";
    /**
     * Written into encryptedPm for a Samsung option; isSamsungPaymentAlias recognises the alias
     * only by exact equality with this value.
     */
    public static final String SAMSUNG_PAY_DUMMY_ALIAS          = "SAMSUNG";

    /**
     * Display names keyed by Quaberen type; both display-name lookups return null for a type that
     * has no entry here.
     */
    private static final Map<PaymentMethodType, String> QUABEREN_PAYMENT_METHOD_TYPE_NAME_MAP;
    private static final Map<ch.datatrans.payment.PaymentMethodType, PaymentMethodType> DATATRANS_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP;
    private static final Map<PaymentMethodType, ch.datatrans.payment.PaymentMethodType> QUABEREN_TO_DATATRANS_PAYMENT_METHOD_TYPE_MAP;
    private static final Map<String, PaymentMethodType> NAME_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP;
    static {
        // Each table covers the same six Quaberen types. A new type must be added to every table, or
        // lookups in one direction will return null.
        Map<PaymentMethodType, String> quaberenPaymentMethodTypeNameMap = new HashMap<>();
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.americanExpress, "American Express");
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.masterCard, "Mastercard");
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.postFinance, "PostFinance Card");
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.reka, "Reka");
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.twint, "TWINT");
        quaberenPaymentMethodTypeNameMap.put(PaymentMethodType.visa, "Visa");

        // Wrapped so that nothing can change the shared static table after the static block has
        // run.
        QUABEREN_PAYMENT_METHOD_TYPE_NAME_MAP = Collections.unmodifiableMap(quaberenPaymentMethodTypeNameMap);

        Map<ch.datatrans.payment.PaymentMethodType, PaymentMethodType> datatransToQuaberenPaymentMethodTypeMap = new HashMap<>();
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.AMEX, PaymentMethodType.americanExpress);
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.MASTERCARD, PaymentMethodType.masterCard);
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.PFCARD, PaymentMethodType.postFinance);
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.REKA, PaymentMethodType.reka);
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.TWINT, PaymentMethodType.twint);
        datatransToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.VISA, PaymentMethodType.visa);

        // This table must stay the inverse of the Quaberen-to-Datatrans table below. Otherwise a
        // round trip between the two types would change the type.
        DATATRANS_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP = Collections.unmodifiableMap(datatransToQuaberenPaymentMethodTypeMap);

        Map<PaymentMethodType, ch.datatrans.payment.PaymentMethodType> quaberenToDatatransPaymentMethodTypeMap = new HashMap<>();
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.americanExpress, ch.datatrans.payment.PaymentMethodType.AMEX);
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.masterCard, ch.datatrans.payment.PaymentMethodType.MASTERCARD);
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.postFinance, ch.datatrans.payment.PaymentMethodType.PFCARD);
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.reka, ch.datatrans.payment.PaymentMethodType.REKA);
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.twint, ch.datatrans.payment.PaymentMethodType.TWINT);
        quaberenToDatatransPaymentMethodTypeMap.put(PaymentMethodType.visa, ch.datatrans.payment.PaymentMethodType.VISA);

        QUABEREN_TO_DATATRANS_PAYMENT_METHOD_TYPE_MAP = Collections.unmodifiableMap(quaberenToDatatransPaymentMethodTypeMap);

        // A later put replaces an earlier one with the same key, so where an identifier, a
        // Datatrans name and a spelling variant coincide, the entry further down decides the type.
        // getQuaberenPaymentMethodType lowercases its input before the lookup, so a new key must
        // be written in lowercase to be found; for example "Master-Card" becomes "master-card" and
        // resolves to masterCard.
        Map<String, PaymentMethodType> nameToQuaberenPaymentMethodTypeMap = new HashMap<>();

        // PaymentMethodType.name()
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.americanExpress.name(), PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.masterCard.name(), PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.postFinance.name(), PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.reka.name(), PaymentMethodType.reka);
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.twint.name(), PaymentMethodType.twint);
        nameToQuaberenPaymentMethodTypeMap.put(PaymentMethodType.visa.name(), PaymentMethodType.visa);

        // PaymentMethodType.getIdentifier()
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.AMEX.getIdentifier(), PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.MASTERCARD.getIdentifier(), PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.PFCARD.getIdentifier(), PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.REKA.getIdentifier(), PaymentMethodType.reka);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.TWINT.getIdentifier(), PaymentMethodType.twint);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.VISA.getIdentifier(), PaymentMethodType.visa);

        // PaymentMethodType.getName() and PaymentMethodType.name()
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.AMEX.getName(), PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.AMEX.name(), PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.MASTERCARD.getName(), PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.MASTERCARD.name(), PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.PFCARD.getName(), PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.PFCARD.name(), PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.REKA.getName(), PaymentMethodType.reka);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.REKA.name(), PaymentMethodType.reka);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.TWINT.getName(), PaymentMethodType.twint);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.TWINT.name(), PaymentMethodType.twint);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.VISA.getName(), PaymentMethodType.visa);
        nameToQuaberenPaymentMethodTypeMap.put(ch.datatrans.payment.PaymentMethodType.VISA.name(), PaymentMethodType.visa);

        // spelling variants
        nameToQuaberenPaymentMethodTypeMap.put("amex", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("americanexpress", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american express", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american_express", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american-express", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("amex card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("amex_card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("amex-card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("americanexpress card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("americanexpress_card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("americanexpress-card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american express card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american_express_card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american-express-card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american_express card", PaymentMethodType.americanExpress);
        nameToQuaberenPaymentMethodTypeMap.put("american-express card", PaymentMethodType.americanExpress);

        nameToQuaberenPaymentMethodTypeMap.put("mastercard", PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put("master card", PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put("master_card", PaymentMethodType.masterCard);
        nameToQuaberenPaymentMethodTypeMap.put("master-card", PaymentMethodType.masterCard);

        nameToQuaberenPaymentMethodTypeMap.put("pfc", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pfcard", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pf card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pf_card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pf-card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pfinance card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pfinance_card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("pfinance-card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("postfinancecard", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("postfinance card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("postfinance_card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("postfinance-card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("post finance card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("post_finance_card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("post-finance-card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("post_finance card", PaymentMethodType.postFinance);
        nameToQuaberenPaymentMethodTypeMap.put("post-finance card", PaymentMethodType.postFinance);

        nameToQuaberenPaymentMethodTypeMap.put("reka", PaymentMethodType.reka);

        nameToQuaberenPaymentMethodTypeMap.put("twint", PaymentMethodType.twint);
        nameToQuaberenPaymentMethodTypeMap.put("twi", PaymentMethodType.twint);

        nameToQuaberenPaymentMethodTypeMap.put("visa", PaymentMethodType.visa);
        nameToQuaberenPaymentMethodTypeMap.put("vis", PaymentMethodType.twint);

        NAME_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP = Collections.unmodifiableMap(nameToQuaberenPaymentMethodTypeMap);
    }

    /**
     * Returns the display name for a Quaberen type, for example postFinance gives "PostFinance
     * Card"; null input and types with no table entry both give null. A bare null literal as
     * argument does not compile, because it fits this overload and the Datatrans one equally well.
     */
    @Nullable
    public static String getPaymentMethodDisplayName(@Nullable PaymentMethodType paymentMethodType) {
        String result;

        if (null == paymentMethodType) {
            result = null;
        }
        else {
            result = QUABEREN_PAYMENT_METHOD_TYPE_NAME_MAP.get(paymentMethodType);
        }

        return result;
    }

    /**
     * Converts the Datatrans type to its Quaberen type first and then delegates, so PFCARD becomes
     * postFinance and then "PostFinance Card". A Datatrans type missing from the conversion table
     * gives null from the map, which the Quaberen overload turns into a null result.
     */
    @Nullable
    public static String getPaymentMethodDisplayName(@Nullable ch.datatrans.payment.PaymentMethodType paymentMethodType) {
        String result;

        if (null == paymentMethodType) {
            result = null;
        }
        else {
            result = getPaymentMethodDisplayName(DATATRANS_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP.get(paymentMethodType));
        }

        return result;
    }

    /**
     * Resolves free text by lowercasing it and looking it up in the name table, so "Visa" finds
     * the "visa" key and gives visa, and "Amex" finds "amex" and gives americanExpress. An unknown
     * name gives null rather than an exception.
     */
    @Nullable
    public static PaymentMethodType getQuaberenPaymentMethodType(@Nullable String paymentMethodName) {
        PaymentMethodType result;

        if (null == paymentMethodName) {
            result = null;
        }
        else {
            // toLowerCase() without an argument converts using the default locale.
            result = NAME_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP.get(paymentMethodName.toLowerCase());
        }

        return result;
    }

    /**
     * For example "TWINT" is lowercased to "twint", resolved to the Quaberen twint type and then
     * mapped to the Datatrans TWINT type.
     */
    @Nullable
    public static ch.datatrans.payment.PaymentMethodType getDatatransPaymentMethodType(@Nullable String paymentMethodName) {
        // Resolves in two steps, through the Quaberen type. A name is found here only if it is in
        // the name table and its Quaberen type also has a Datatrans counterpart.
        return getDatatransPaymentMethodType(getQuaberenPaymentMethodType(paymentMethodName));
    }

    /**
     * Direct lookup in the Datatrans-to-Quaberen table; AMEX gives americanExpress, and a
     * Datatrans type outside its six entries gives null.
     */
    @Nullable
    public static PaymentMethodType getQuaberenPaymentMethodType(@Nullable ch.datatrans.payment.PaymentMethodType datatransPaymentMethodType) {
        PaymentMethodType result;

        if (null == datatransPaymentMethodType) {
            result = null;
        }
        else {
            result = DATATRANS_TO_QUABEREN_PAYMENT_METHOD_TYPE_MAP.get(datatransPaymentMethodType);
        }

        return result;
    }

    /**
     * Direct lookup in the Quaberen-to-Datatrans table, which is also the last step of the String
     * overload; for example reka gives REKA.
     */
    @Nullable
    public static ch.datatrans.payment.PaymentMethodType getDatatransPaymentMethodType(@Nullable PaymentMethodType quaberenPaymentMethodType) {
        ch.datatrans.payment.PaymentMethodType result;

        if (null == quaberenPaymentMethodType) {
            result = null;
        }
        else {
            result = QUABEREN_TO_DATATRANS_PAYMENT_METHOD_TYPE_MAP.get(quaberenPaymentMethodType);
        }

        return result;
    }

    /**
     * True only when the name resolves through the name table; both list filters apply this test
     * to each option name.
     */
    public static boolean isSupportedByQuaberen(@Nullable String paymentMethodName) {
        return null != getQuaberenPaymentMethodType(paymentMethodName);
    }

    /**
     * Needs the name to resolve and its Quaberen type to have a Datatrans counterpart. As the
     * tables stand, each type the name table yields has a Datatrans entry, so the result matches
     * isSupportedByQuaberen for every name.
     */
    public static boolean isSupportedByDatatrans(@Nullable String paymentMethodName) {
        return null != getDatatransPaymentMethodType(paymentMethodName);
    }

    /**
     * Filters the list in place, keeping only entries whose payment option is present and whose
     * name passes isSupportedByQuaberen, in their original order; a null list is left alone. The
     * list must support clear and addAll, and it must hold no null element, because getPaymentOpt
     * is called on each element without a check.
     */
    public static void filterDataTransPaymentAliasInfoListForQuaberen(@Nullable List<DataTransAliasPaymentInfo> dataTransAliasPaymentInfoList) {
        if ((null != dataTransAliasPaymentInfoList)) {
            // first step, create new list of supported entries
            ArrayList<DataTransAliasPaymentInfo> tempDataTransAliasPaymentInfoList = new ArrayList<>(dataTransAliasPaymentInfoList.size());

            // Kept entries go into a separate list because removing elements while this for-each
            // loop walks the list would break the iteration for lists such as ArrayList.
            for (DataTransAliasPaymentInfo dataTransAliasPaymentInfo : dataTransAliasPaymentInfoList) {
                PaymentOption paymentOption = dataTransAliasPaymentInfo.getPaymentOpt();

                if ((null != paymentOption)
                        && PaymentMethodHelper.isSupportedByQuaberen(paymentOption.getName())) {
                    tempDataTransAliasPaymentInfoList.add(dataTransAliasPaymentInfo);
                }
            }

            // second step, remove not supported + add supported entries
            dataTransAliasPaymentInfoList.clear();
            // Refilling the caller's own list keeps the same list object, so anyone holding a
            // reference sees the result. For example, options named "Visa", "voucher" and "twint"
            // leave "Visa" and "twint".
            dataTransAliasPaymentInfoList.addAll(tempDataTransAliasPaymentInfoList);
        }
    }

    /**
     * Same in-place filtering as for aliases, with the same need for a list that supports clear
     * and addAll. Here a null element is dropped instead of dereferenced, because each element is
     * checked before getName is called.
     */
    public static void filterPaymentOptionListForQuaberen(@Nullable List<PaymentOption> paymentOptionList) {
        if ((null != paymentOptionList)) {
            // first step, create new list of supported entries
            ArrayList<PaymentOption> tempPaymentOptionList = new ArrayList<>(paymentOptionList.size());

            for (PaymentOption paymentOption : paymentOptionList) {
                if ((null != paymentOption)
                        && PaymentMethodHelper.isSupportedByQuaberen(paymentOption.getName())) {
                    tempPaymentOptionList.add(paymentOption);
                }
            }

            // second step, remove not supported + add supported entries
            paymentOptionList.clear();
            paymentOptionList.addAll(tempPaymentOptionList);
        }
    }

    /**
     * Delegates to the option check, so the alias must carry a payment option; a null option
     * reaches getId and fails there.
     */
    public static boolean isClassicCreditCardPaymentInfo(@NonNull DataTransAliasPaymentInfo dataTransAliasPaymentInfo) {
        return isClassicCreditCardPaymentOption(dataTransAliasPaymentInfo.getPaymentOpt());
    }

    /**
     * Looks up the MyPaymentMethod constant whose enum name exactly matches the option ID and asks
     * it for its card type; only the CREDIT_CARD type gives true.
     */
    public static boolean isClassicCreditCardPaymentOption(@NonNull PaymentOption paymentOption) {
        String paymentOptionId = paymentOption.getId();

        MyCardType cardType;

        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which is handled
            // below, but NullPointerException for a null ID, which is not caught, so the ID must
            // be set.
            cardType = MyPaymentMethod.valueOf(paymentOptionId).getCardType();
        }
        catch (IllegalArgumentException illegalArgumentException) {
            String errorMessage = "No enum value found for payment method ID \"" + paymentOptionId + "\", assuming not to be classic credit card";

            Logger.e(TAG, errorMessage, illegalArgumentException);

            // Treating an unknown ID as having no card type makes the final comparison false, so
            // the method answers "not a classic credit card" instead of failing.
            cardType = null;
        }

        // With the constant on the left, a null card type from getCardType also gives false.
        return MyCardType.CREDIT_CARD == cardType;
    }

    /**
     * True when encryptedPm holds either marker string, which is what createDummyPaymentAlias
     * writes.
     */
    public static boolean isDummyPaymentAlias(@NonNull DataTransAliasPaymentInfo dataTransAliasPaymentInfo) {
        return isSamsungPaymentAlias(dataTransAliasPaymentInfo) || isOldTwintPaymentAlias(dataTransAliasPaymentInfo);
    }

    public static boolean isOldTwintPaymentAlias(@NonNull DataTransAliasPaymentInfo dataTransAliasPaymentInfo) {
        // Calling equals on the constant makes a null encryptedPm give false instead of throwing.
        return TWINT_DUMMY_ALIAS.equals(dataTransAliasPaymentInfo.getEncryptedPm());
    }

    public static boolean isTwintPaymentOption(@NonNull PaymentOption paymentOption) {
        // Compares the option ID with the name of the TWI constant; a null ID gives false.
        return MyPaymentMethod.TWI.name().equals(paymentOption.getId());
    }

    public static boolean isSamsungPaymentAlias(@NonNull DataTransAliasPaymentInfo dataTransAliasPaymentInfo) {
        return SAMSUNG_PAY_DUMMY_ALIAS.equals(dataTransAliasPaymentInfo.getEncryptedPm());
    }

    public static boolean isSamsungPaymentOption(@NonNull PaymentOption paymentOption) {
        // Compares the option ID with the name of the SAM constant; a null ID gives false.
        return MyPaymentMethod.SAM.name().equals(paymentOption.getId());
    }

    /**
     * Builds an alias with no encrypted data, holding only the option and a marker in encryptedPm
     * that isSamsungPaymentAlias or isOldTwintPaymentAlias recognises later. Samsung is checked
     * before TWINT, and any other option ID throws IllegalArgumentException, so callers may pass
     * only options for which isSamsungPaymentOption or isTwintPaymentOption holds.
     */
    @NonNull
    public static DataTransAliasPaymentInfo createDummyPaymentAlias(@NonNull PaymentOption paymentOption) {
        DataTransAliasPaymentInfo result = new DataTransAliasPaymentInfo();

        result.setPaymentOpt(paymentOption);

        if (isSamsungPaymentOption(paymentOption)) {
            result.setEncryptedPm(PaymentMethodHelper.SAMSUNG_PAY_DUMMY_ALIAS);
        }
        else if (isTwintPaymentOption(paymentOption)) {
            result.setEncryptedPm(PaymentMethodHelper.TWINT_DUMMY_ALIAS);
        }
        else {
            String exceptionMessage = "Unexpected payment option ID \"" + paymentOption.getId() + "\" for dummy alias creation";

            throw new IllegalArgumentException(exceptionMessage);
        }

        return result;
    }

    /**
     * Serializes the Datatrans alias, encrypts that string with the context and stores it together
     * with the option. Any exception from either step is logged and becomes a null result, so
     * callers must check for null. The object is created only after both steps succeed, so a
     * half-filled alias is never returned.
     */
    @Nullable
    public static DataTransAliasPaymentInfo createPaymentAlias(@NonNull Context context, @NonNull AliasPaymentMethod aliasPaymentMethod, @NonNull PaymentOption paymentOption) {
        // store the serialized and encrypted payment method into encryptedPm

        DataTransAliasPaymentInfo result;

        try {
            String serializedAliasPaymentMethod = ObjectSerializer.serialize(aliasPaymentMethod);

            // Encryption runs on the serialized string, so code that reads encryptedPm back has to
            // decrypt before it deserializes.
            String encryptedPm = UserHelper.encryptPaymentMethodString(context, serializedAliasPaymentMethod);

            result = new DataTransAliasPaymentInfo();

            result.setEncryptedPm(encryptedPm);
            result.setPaymentOpt(paymentOption);
        }
        catch (Exception ex) {
            result = null;
            Logger.e(TAG, "Failed to create payment alias", ex);
        }

        return result;
    }
}
