package ch.glue.fagime.model.ticketing;

/**
 * Error kinds that creating a transaction can report.
 */
public enum CreateTransactionError
{
    INVALID_CREDENTIALS, // invalid credentials
    INVALID_EMAIL, // invalid email address
    EMAIL_VALIDATION_REQUIRED, // email validation required
    TICKET_ID_NOT_VALID, // TicketID is not valid
    MISSING_SERVER_CONFIG,
    UNKNOWN,
    EMAIL_VALIDATION_PROFILE_REQUIRED
}
