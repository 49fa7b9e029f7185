/*
 * Gives the regions and dial codes known to libphonenumber through a lazily created single
 * instance.
 */
package phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Set;

/**
 * The countries a phone can be registered in and their dial codes, as libphonenumber knows them.
 */
public class CountryCodes {

    /**
     * Created by the first getInstance call and then kept.
     */
    private static CountryCodes instance;

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static CountryCodes getInstance() {
        if (instance == null) {
            instance = new CountryCodes();
        }
        return instance;
    }

    /**
     * ISO 3166 region codes, such as "IT".
     */
    public Set<String> getCountries() {
        return phoneNumberUtil.getSupportedRegions();
    }

    /**
     * The dial code of a region, such as 39 for "IT"; 0 for a region it does not know.
     */
    public int getDialCode(String country) {
        return phoneNumberUtil.getCountryCodeForRegion(country);
    }
}
