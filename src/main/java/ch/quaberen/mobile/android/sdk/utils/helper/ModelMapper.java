/*
 * Static conversions between the SDK's public models, the internal models sent in requests and the
 * database models, with no state of its own. Most methods copy fields one to one. The real work is
 * in the exceptions: payment types become short codes, fare strings and change states become enums
 * or 0/1 flags, and database station numbers are looked up or narrowed. Check-in mapping also
 * gathers device, app and display details from the Android Context and a DisplayDelegate. The
 * travel-day mapping walks journeys and their sections through private helpers.
 */
package ch.quaberen.mobile.android.sdk.utils.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import ch.quaberen.mobile.android.sdk.abo.model.AboRequestModel;
import ch.quaberen.mobile.android.sdk.abo.model.AboRequestModelInternal;
import ch.quaberen.mobile.android.sdk.registration.model.Customer;
import ch.quaberen.mobile.android.sdk.registration.model.CustomerRequest;
import ch.quaberen.mobile.android.sdk.registration.model.PaymentMethodType;
import ch.quaberen.mobile.android.sdk.station.model.CheckoutReminder;
import ch.quaberen.mobile.android.sdk.station.model.Station;
import ch.quaberen.mobile.android.sdk.storage.database.DatabaseLoadHelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicket;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicketInternal;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.ChannelRepository;
import ch.quaberen.mobile.android.sdk.track.DisplayDelegate;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckinRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequest;
import ch.quaberen.mobile.android.sdk.track.model.CheckoutRequestInternal;
import ch.quaberen.mobile.android.sdk.track.model.Track;
import ch.quaberen.mobile.android.sdk.travelday.model.Journey;
import ch.quaberen.mobile.android.sdk.travelday.model.JourneyInternal;
import ch.quaberen.mobile.android.sdk.travelday.model.Section;
import ch.quaberen.mobile.android.sdk.travelday.model.SectionInternal;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDay;
import ch.quaberen.mobile.android.sdk.travelday.model.TravelDayInternal;
import ch.quaberen.mobile.android.sdk.utils.enumeration.Fare;
import ch.quaberen.mobile.android.sdk.utils.enumeration.StationChangeState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ModelMapper to create request, response and database models from e.g. SDK models or vice versa.
 */
public class ModelMapper {

    /**
     * Creates a CustomerRequest from Customer models
     *
     * @param customer which holds the data of the registration
     * @return CustomerRequest to send via retrofit
     */
    public static CustomerRequest createCustomerRequestFromCustomer(Customer customer,
                                                                    boolean changeUserInformation,
                                                                    ChannelRepository channelRepository) {
        // Copies the personal and card fields one to one; only the channel id and the payment
        // method get extra handling below.
        CustomerRequest customerRequest = new CustomerRequest();
        customerRequest.setBirthdate(customer.getBirthdate());
        customerRequest.setPhone(customer.getPhone());
        customerRequest.setAlias(customer.getAlias());
        customerRequest.setEmail(customer.getEmail());
        customerRequest.setExpM(customer.getExpirationMonth());
        customerRequest.setExpY(customer.getExpirationYear());
        customerRequest.setForename(customer.getForename());
        customerRequest.setNameOnCard(customer.getNameOnCard());
        customerRequest.setSurname(customer.getSurname());

        // The channel id is stored as a decimal string, so 7 becomes "7", and only when
        // changeUserInformation is true. Otherwise setChannelId is not called and the request
        // keeps its own default.
        int channelId = channelRepository.getChannelId();

        if (changeUserInformation) {
            customerRequest.setChannelId(String.valueOf(channelId));
        }

        // A null payment method, or a type without a code in the helper, leaves the request's
        // payment method null.
        String paymentMethodIdentifier = mapPaymentMethodToIdentifier(customer.getPaymentMethod());
        customerRequest.setPaymentMethod(paymentMethodIdentifier);

        customerRequest.setPhoneAlias(customer.getPhoneAlias());
        customerRequest.setDebitNoteMailActive(customer.isDebitNoteMailActive());
        customerRequest.setCkm(customer.getCkm());
        customerRequest.setSwissPassValidationPlz(customer.getSwissPassValidationPlz());

        return customerRequest;
    }

    /**
     * Maps each of six payment types to its three-letter code. Null input or a type not listed in
     * the switch falls through and returns null.
     */
    private static String mapPaymentMethodToIdentifier(PaymentMethodType paymentMethod) {
        String identifier = null;
        if (paymentMethod != null)
            switch (paymentMethod) {
                case visa:
                    identifier = "VIS";
                    break;
                case masterCard:
                    identifier = "ECA";
                    break;
                case postFinance:
                    identifier = "PFC";
                    break;
                case americanExpress:
                    identifier = "AMX";
                    break;
                case twint:
                    identifier = "TWI";
                    break;
                case reka:
                    identifier = "REK";
                    break;
            }
        return identifier;
    }

    /**
     * Creates a Track object from the track of the database
     *
     * @return generated track
     */
    public static Track createTrackFromTrackDAO(TrackDAO trackDAO, DatabaseLoadHelper databaseLoadHelper) {
        // Only the check-in time, control ticket, start station and verbundAbos are carried over.
        // The start station is looked up by its didok number through DatabaseLoadHelper, so the
        // result depends on what that helper finds.
        Track track = new Track();
        track.setCheckinTime(trackDAO.getCheckinTime());
        // The helper reads from the ticket directly, so the DAO must hold a non-null control
        // ticket.
        track.setControlTicket(createControlTicketFromInternal(trackDAO.getControlTicket()));
        track.setStartStation(databaseLoadHelper.getStationWithDidok(trackDAO.getStartStationDidok()));
        track.setVerbundAbos(trackDAO.getVerbundAbos());
        return track;
    }

    private static ControlTicket createControlTicketFromInternal(ControlTicketInternal controlTicketInternal) {
        ControlTicket controlTicket = new ControlTicket();
        controlTicket.setArticleName(controlTicketInternal.getArticleName());
        controlTicket.setBarcodeBase64(controlTicketInternal.getBarcodeBase64());
        controlTicket.setBarcodeMimeType(controlTicketInternal.getBarcodeMimeType());
        // Only the exact string "R" gives REDUCED; any other value, including "F" or "r", gives
        // FULL. A null fare throws a NullPointerException because equals is called on it.
        controlTicket.setFare(controlTicketInternal.getFare().equals("R") ? Fare.REDUCED : Fare.FULL);
        controlTicket.setFqCode(controlTicketInternal.getFqCode());
        controlTicket.setId(controlTicketInternal.getId());
        controlTicket.setTravellingClass(controlTicketInternal.getTravellingClass());
        controlTicket.setValidFrom(controlTicketInternal.getValidFrom());
        controlTicket.setValidityArea(controlTicketInternal.getValidityArea());
        controlTicket.setValidUntil(controlTicketInternal.getValidUntil());
        controlTicket.setTicketId(controlTicketInternal.getTicketId());

        return controlTicket;
    }

    /**
     * Creates a CheckinRequestInternal from CheckinRequest and real-time data
     *
     * @param context           to get system information
     * @param displayDelegate   to get display information
     * @return generated checkinRequestInternal
     * @throws Exception if packet manager fails to get package information
     */
    public static CheckinRequestInternal createInternalFromCheckinRequest(CheckinRequest checkinRequest,
                                                                          TrackingPoint trackingPoint,
                                                                          Context context,
                                                                          Date timestamp,
                                                                          DisplayDelegate displayDelegate) throws Exception {
        CheckinRequestInternal checkinRequestInternal = new CheckinRequestInternal();
        // getFareString turns the enum back into its one-letter code, "R" or "F", for the request.
        checkinRequestInternal.setFareReduction(checkinRequest.getFare().getFareString());
        checkinRequestInternal.setTravellingClass(checkinRequest.getTravellingClass());
        checkinRequestInternal.setStartStationDidok(checkinRequest.getStartStationDidok());

        // Any state other than AUTOMATIC, null included, is sent as 1, matching the "0" and "1"
        // codes that StationChangeState uses with Gson.
        if (checkinRequest.getStartStationChangeState() == StationChangeState.AUTOMATIC) {
            checkinRequestInternal.setStartStationChangeState(0);
        } else {
            checkinRequestInternal.setStartStationChangeState(1);
        }

        checkinRequestInternal.setTrackingPoint(trackingPoint);
        checkinRequestInternal.setDeviceInfoSystemName("Android");
        checkinRequestInternal.setDeviceInfoSystemVersion(String.valueOf(android.os.Build.VERSION.RELEASE));

        // getPackageInfo throws the checked NameNotFoundException when the package is unknown,
        // which is why the method declares throws Exception. Flags 0 requests no extra package
        // details.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String appVersion = packageInfo.versionName;
        String appName = getApplicationName(context);

        checkinRequestInternal.setAppVersion(appVersion);
        checkinRequestInternal.setAppName(appName);
        checkinRequestInternal.setTimestamp(timestamp);
        // The display width reported by the DisplayDelegate is used as the barcode size in pixels.
        checkinRequestInternal.setBarcodeDimensionInPixels(displayDelegate.getDisplayWidth(context));
        // The device model is Build.BRAND and Build.MODEL joined by one space.
        checkinRequestInternal.setDeviceInfoDeviceModel(Build.BRAND + " " + Build.MODEL);
        checkinRequestInternal.setBoatSurcharge(checkinRequest.getBoatSurcharge());
        checkinRequestInternal.setNightSurcharge(checkinRequest.getNightSurcharge());

        return checkinRequestInternal;
    }

    /**
     * A labelRes of 0 means the label has no string resource, so the plain nonLocalizedLabel is
     * used; otherwise the resource is resolved, which gives the name in the current locale.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Creates a CheckoutRequestInternal from CheckoutRequest and current time
     *
     * @param checkoutRequest to map to CheckoutRequestInternal model
     * @return generated CheckoutRequestInternal
     */
    public static CheckoutRequestInternal createInternalFromCheckoutRequest(CheckoutRequest checkoutRequest) {
        CheckoutRequestInternal checkoutRequestInternal = new CheckoutRequestInternal();
        // Check-in takes its timestamp from the caller, but check-out is stamped with the time
        // this mapping runs.
        checkoutRequestInternal.setTimestamp(new Date());
        checkoutRequestInternal.setEndStationDidok(checkoutRequest.getEndStationDidok());

        // Same rule as check-in: anything but AUTOMATIC, null included, becomes 1.
        if (checkoutRequest.getEndStationChangeState() == StationChangeState.AUTOMATIC) {
            checkoutRequestInternal.setEndStationChangeState(0);
        } else {
            checkoutRequestInternal.setEndStationChangeState(1);
        }

        return checkoutRequestInternal;
    }

    /**
     * Creates a CheckoutReminder from the checkoutStation model of the database
     *
     * @param checkoutStation db model
     * @return generated CheckoutReminder
     */
    public static CheckoutReminder createCheckoutReminderFromCheckoutStation(CheckoutStation checkoutStation) {
        // A fresh Station holding just the name and didok is built, so its other fields stay at
        // their defaults. The reminder's active flag follows the database row's checked flag.
        CheckoutReminder checkoutReminder = new CheckoutReminder();
        Station station = new Station();
        station.setName(checkoutStation.getName());
        station.setDidok(checkoutStation.getDidok());
        checkoutReminder.setStation(station);
        checkoutReminder.setActive(checkoutStation.isChecked());
        return checkoutReminder;
    }

    /**
     * Creates a Station model from StationDao
     *
     * @param stationDao db model
     * @return generated Station
     */
    public static Station createStationFromDao(StationDAO stationDao) {
        // Copies only didok and name.
        Station station = new Station();
        station.setDidok(stationDao.getDidok());
        station.setName(stationDao.getName());

        return station;
    }

    /**
     * Creates a TravelDay model from TravelDayInternal
     *
     * @param travelDayInternal db model
     * @return generated TravelDay
     */
    public static TravelDay createTravelDayFromInternal(TravelDayInternal travelDayInternal) {
        TravelDay travelDay = new TravelDay();
        // A null input yields an empty TravelDay rather than null, so callers always get an object
        // back.
        if (travelDayInternal != null) {
            travelDay.setBestPrice(travelDayInternal.getBestPrice());
            travelDay.setDay(travelDayInternal.getDay());
            travelDay.setInvoiceState(travelDayInternal.getInvoiceState());
            travelDay.setSumPrice(travelDayInternal.getSumPrice());
            travelDay.setTickets(travelDayInternal.getTickets());

            // The journeys list must not be null, because the helper iterates it directly; an
            // empty list gives an empty list.
            travelDay.setJourneys(createJourneyFromInternal(travelDayInternal.getJourneys()));
        }
        return travelDay;
    }

    private static List<Journey> createJourneyFromInternal(List<JourneyInternal> journeyListInternal) {
        List<Journey> journeyList = new ArrayList<>();

        // Journeys keep their input order. Each one gets its sections converted and two Station
        // objects that are always set, never null.
        for (JourneyInternal journeyInternal : journeyListInternal) {
            Journey journey = new Journey();
            journey.setCheckinTime(journeyInternal.getCheckinTime());
            journey.setCheckoutTime(journeyInternal.getCheckoutTime());
            journey.setEndStationChangeState(journeyInternal.getEndStationChangeState());
            journey.setStartStationChangeState(journeyInternal.getStartStationChangeState());
            journey.setMessages(journeyInternal.getMessages());

            journey.setSections(createSectionsFromInternal(journeyInternal.getSections()));

            Station startStation = new Station();
            Station endStation = new Station();

            // Station fields are copied only when both didok and name are present. If either is
            // missing, the journey still gets a Station, left at its defaults.
            if (journeyInternal.getStartStationDidok() != null && journeyInternal.getStartStationName() != null) {
                // The Long didok is narrowed to int, keeping the low 32 bits, so 4294967297 would
                // become 1.
                startStation.setDidok((int) journeyInternal.getStartStationDidok().longValue());
                startStation.setName(journeyInternal.getStartStationName());
            }

            if (journeyInternal.getEndStationDidok() != null && journeyInternal.getEndStationName() != null) {
                endStation.setDidok((int) journeyInternal.getEndStationDidok().longValue());
                endStation.setName(journeyInternal.getEndStationName());
            }

            journey.setStartStation(startStation);
            journey.setEndStation(endStation);
            journeyList.add(journey);
        }
        return journeyList;
    }

    private static List<Section> createSectionsFromInternal(List<SectionInternal> sectionList) {
        List<Section> sections = new ArrayList<>();
        // Unlike journeys, sections copy the station didok and name without a null check, and the
        // section list must not be null; order is preserved.
        for (SectionInternal sectionInternal : sectionList) {
            Section section = new Section();
            section.setArrivalTime(sectionInternal.getArrivalTime());
            section.setDepartureTime(sectionInternal.getDepartureTime());

            Station startStation = new Station();
            Station endStation = new Station();

            startStation.setDidok(sectionInternal.getStartStationDidok());
            startStation.setName(sectionInternal.getStartStationName());
            endStation.setDidok(sectionInternal.getEndStationDidok());
            endStation.setName(sectionInternal.getEndStationName());
            section.setStartStation(startStation);
            section.setEndStation(endStation);
            sections.add(section);
        }
        return sections;
    }

    /**
     * Creates an AboRequestModelInternal from an AboRequestModel
     *
     * @return generated AboRequestModelInternal
     */
    public static AboRequestModelInternal createInternalFromAboRequestModel(AboRequestModel aboRequestModel) {
        // Plain one-to-one copy of the seven request fields; no values are checked or transformed.
        AboRequestModelInternal aboRequestModelInternal = new AboRequestModelInternal();
        aboRequestModelInternal.setUsableTo(aboRequestModel.getUsableTo());
        aboRequestModelInternal.setZones(aboRequestModel.getZones());
        aboRequestModelInternal.setAllZones(aboRequestModel.isAllZones());
        aboRequestModelInternal.setVerbundId(aboRequestModel.getVerbundId());
        aboRequestModelInternal.setTravellingclass(aboRequestModel.getTravellingclass());
        aboRequestModelInternal.setAboTyp(aboRequestModel.getAboTyp());
        aboRequestModelInternal.setLokalnetz(aboRequestModel.getLokalnetz());
        return aboRequestModelInternal;
    }
}
