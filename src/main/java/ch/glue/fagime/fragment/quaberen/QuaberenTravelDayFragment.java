/*
 * Shows one day of journeys and tickets with its summed price, best price and invoice state.
 * newInstance wraps the SDK TravelDay in a parcelable QuaberenTravelDay stored in the arguments,
 * and onCreate reads it back. onCreateView builds all rows once from that object: one clickable
 * row per journey and one text row per ticket. A journey click looks up the journey by the row's
 * index tag and hands it to the host activity's Callback, captured weakly in onAttach.
 */
package ch.glue.fagime.fragment.quaberen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.BaseFragment;
import ch.glue.fagime.model.quaberen.QuaberenJourney;
import ch.glue.fagime.model.quaberen.QuaberenTicket;
import ch.glue.fagime.model.quaberen.QuaberenTravelDay;
import ch.glue.fagime.util.Logger;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class QuaberenTravelDayFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "QuaberenTravelDayFragment";

    /**
     * Key under which newInstance stores the parcelable; readArguments throws if it is missing.
     */
    public static final String ARG_TRAVEL_DAY = "travelDay";

    /**
     * Implemented by the host activity to open a single journey picked from the list.
     */
    public interface Callback {
        void onShowJourney(@NonNull QuaberenJourney journey);
    }

    /**
     * Set once in onCreate from the arguments and read by onCreateView, onGetTitle and onClick.
     */
    private QuaberenTravelDay travelDay;

    private WeakReference<Callback> callbackWeakReference;

    private TextView sumPriceTextView;
    private TextView bestPriceTextView;
    private TextView invoiceStatusTextView;
    /**
     * Both containers are assigned only when their list is non-empty, so they stay null otherwise.
     */
    private ViewGroup travelsContainer;
    private ViewGroup ticketsContainer;

    /**
     * Wraps the SDK TravelDay in QuaberenTravelDay, which is stored as a Parcelable in the
     * arguments.
     */
    public static QuaberenTravelDayFragment newInstance(@NonNull TravelDay travelDay) {
        final QuaberenTravelDayFragment fragment = new QuaberenTravelDayFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_TRAVEL_DAY, new QuaberenTravelDay(travelDay));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedState);
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        Logger.d(TAG, "onCreateView()");

        final View fragmentView = inflater.inflate(R.layout.fragment_quaberen_travel_day, container, false);

        final BigDecimal sumPrice = travelDay.getSumPrice();
        // BigDecimal.equals also compares scale, so only an unscaled zero or null takes the
        // fallback; 12.5 gives "12.5 CHF", null gives "0.00 CHF".
        String sumPriceString = (sumPrice != null) && !sumPrice.equals(BigDecimal.ZERO) ? sumPrice.toPlainString() : "0.00";
        sumPriceString += " CHF";

        this.sumPriceTextView = (TextView) fragmentView.findViewById(R.id.quaberen_travel_day_sum_price_text_view);
        this.sumPriceTextView.setText(sumPriceString);

        final QuaberenTravelDay.InvoiceState invoiceState = travelDay.getInvoiceState();
        final BigDecimal bestPrice = travelDay.getBestPrice();
        String bestPriceString = (bestPrice != null) && !bestPrice.equals(BigDecimal.ZERO) ? bestPrice.toPlainString() : "0.00";
        // An open invoice marks the best price as provisional, e.g. "prov. 3.40 CHF".
        if (invoiceState == QuaberenTravelDay.InvoiceState.OPEN) {
            bestPriceString = "prov. " + bestPriceString;
        }
        bestPriceString += " CHF";

        this.bestPriceTextView = (TextView) fragmentView.findViewById(R.id.quaberen_travel_day_best_price_text_view);
        this.bestPriceTextView.setText(bestPriceString);

        this.invoiceStatusTextView = (TextView) fragmentView.findViewById(R.id.quaberen_travel_day_invoice_status_text_view);
        this.invoiceStatusTextView.setText(getInvoiceStateString(invoiceState));

        final List<QuaberenJourney> journeys = travelDay.getJourneys();
        if ((journeys != null) && !journeys.isEmpty()) {
            this.travelsContainer = (ViewGroup) fragmentView.findViewById(R.id.quaberen_travel_day_travels_container);

            for (int i = 0; i < journeys.size(); i++) {
                final QuaberenJourney journey = journeys.get(i);

                final View journeyView = inflater.inflate(R.layout.list_quaberen_travel_day_journey, travelsContainer, false);

                final View dividerView = journeyView.findViewById(R.id.quaberen_travel_day_journey_divider);
                // INVISIBLE keeps the divider's space on the first row so all rows have the same
                // height, while hiding the line above the first entry.
                dividerView.setVisibility((i != 0) ? View.VISIBLE : View.INVISIBLE);

                ((TextView) journeyView.findViewById(R.id.quaberen_travel_day_journey_start_station)).setText(journey.getStartStation().getName());
                ((TextView) journeyView.findViewById(R.id.quaberen_travel_day_journey_end_station)).setText(journey.getEndStation().getName());
                ((TextView) journeyView.findViewById(R.id.quaberen_travel_day_journey_check_in_time)).setText(TIME_FORMATTER.format(journey.getCheckinTime()));
                ((TextView) journeyView.findViewById(R.id.quaberen_travel_day_journey_check_out_time)).setText(TIME_FORMATTER.format(journey.getCheckoutTime()));

                // The row index is the tag that onClick uses to find the journey again.
                journeyView.setTag(i);
                journeyView.setOnClickListener(this);

                travelsContainer.addView(journeyView);
            }
        }

        final List<QuaberenTicket> tickets = travelDay.getTickets();
        if ((tickets != null) && !tickets.isEmpty()) {
            this.ticketsContainer = (ViewGroup) fragmentView.findViewById(R.id.quaberen_travel_day_tickets_container);

            for (int i = 0; i < tickets.size(); i++) {
                final QuaberenTicket ticket = tickets.get(i);

                final View ticketView = inflater.inflate(R.layout.list_quaberen_travel_day_ticket, ticketsContainer, false);

                final View dividerView = ticketView.findViewById(R.id.quaberen_travel_day_ticket_divider);
                dividerView.setVisibility((i != 0) ? View.VISIBLE : View.INVISIBLE);

                final TextView ticketTextView = (TextView) ticketView.findViewById(R.id.quaberen_travel_day_ticket_text_view);
                final String ticketTitle = ticket.getTicketTitle();
                final String ticketDetails = ticket.getTicketDetails();
                // Each helper returns null when its value is missing, which the emptiness checks
                // below treat as absent.
                final String travellingClass = getTravelingClassString(ticket.getTravellingClass());
                final String fare = getFareString(ticket.getFare());
                final String price = getPriceString(ticket.getPrice());

                final StringBuilder builder = new StringBuilder();

                // Title and details each take their own line; class 2, REDUCED and price 3.40 then
                // give "2. Klasse, Reduziert. 3.40 CHF".
                if (!TextUtils.isEmpty(ticketTitle)) {
                    builder.append(ticketTitle);
                    builder.append("\n");
                }
                if (!TextUtils.isEmpty(ticketDetails)) {
                    builder.append(ticketDetails);
                    builder.append("\n");
                }

                boolean hasTravellingClass = !TextUtils.isEmpty(travellingClass);
                boolean hasFare = !TextUtils.isEmpty(fare);
                boolean hasPrice = !TextUtils.isEmpty(price);

                if (hasTravellingClass) {
                    builder.append(travellingClass);
                }
                if (hasFare) {
                    if (hasTravellingClass) {
                        builder.append(", ");
                    }
                    builder.append(fare);
                }
                if (hasPrice) {
                    // The period is only added when something precedes the price, so a lone price
                    // has no leading separator.
                    if (hasTravellingClass || hasFare) {
                        builder.append(". ");
                    }
                    builder.append(price);
                }

                ticketTextView.setText(builder.toString());

                ticketsContainer.addView(ticketView);
            }
        }

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            this.callbackWeakReference = new WeakReference<>((Callback) context);
        }
    }

    @Override
    public void onDetach() {
        this.callbackWeakReference = null;
        super.onDetach();
    }

    @Override
    public CharSequence onGetTitle() {
        // For example "Reisen vom 05.03.2016".
        return "Reisen vom " + DATE_FORMATTER.format(travelDay.getDay());
    }

    @Override
    public void onClick(View v) {
        // The tag set in onCreateView is the journey's index.
        final Callback callback = callbackWeakReference.get();
        if (callback != null) {
            // Casts the tag back to the index set in onCreateView and reads that entry from the
            // same journey list.
            callback.onShowJourney(travelDay.getJourneys().get((Integer) v.getTag()));
        }
    }

    private void readArguments() {
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Arguments missing");
        }
        if (!args.containsKey(ARG_TRAVEL_DAY)) {
            throw new IllegalStateException("Argument " + ARG_TRAVEL_DAY + " missing");
        }
        // Restores the parcelable written by newInstance.
        this.travelDay = args.getParcelable(ARG_TRAVEL_DAY);
    }

    /**
     * Maps each invoice state to its label; null and any unlisted state give an empty string.
     */
    private String getInvoiceStateString(@Nullable QuaberenTravelDay.InvoiceState invoiceState) {
        if (invoiceState == null) {
            return "";
        }
        else {
            switch (invoiceState) {
                case OPEN:
                    return "Offen";
                case CHARGED:
                    return "Abgerechnet";
                case ERRONEOUS:
                    return "Fehlgeschlagen";
            }
        }

        return "";
    }

    private String getTravelingClassString(@Nullable Integer travellingClass) {
        // For example 2 becomes "2. Klasse".
        return (travellingClass != null) ? travellingClass + ". Klasse" : null;
    }

    private String getFareString(@Nullable QuaberenTicket.Fare fare) {
        if (fare == null) {
            return null;
        }

        switch (fare) {
            case FULL:
                return "Vollpreis";
            case REDUCED:
                return "Reduziert";
        }

        // Reached for any fare other than FULL or REDUCED, which then drops out of the ticket
        // line.
        return null;
    }

    private String getPriceString(@Nullable BigDecimal price) {
        if (price == null) {
            return null;
        }

        // Here equals only matches an unscaled zero; a value such as 0.00 reaches the last line
        // and prints the same text anyway.
        if (BigDecimal.ZERO.equals(price)) {
            return "0.00 CHF";
        }

        return price.toPlainString() + " CHF";
    }

    /**
     * Shared static formatters: a date such as "05.03.2016" for the title and "HH:mm" times for
     * check-in and check-out.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.GERMAN);
}
