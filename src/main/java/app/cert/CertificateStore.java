/*
 * Defines the abstract contract for a certificate and record store: subclasses supply payload
 * execution, saving, deleting, preparing and signing, plus certificate details and per-table
 * versions and keys. The base class itself supplies six built-in certificate strings and two fixed
 * database names. Both lookups switch over an enum and turn a value without a case into a
 * CertException built by ErrorFactory with GENERAL_ERROR. onEvent is an overridable hook that does
 * nothing by default. Every field is a static final constant, so instances share no mutable state,
 * and the package-private abstract members mean any implementation must be declared in app.cert.
 */
package app.cert;

import model.CipherPayload;
import common.ErrorInfo;

import requests.PrepareRequest;

import events.Event;

import app.storage.RecordStore;

import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;

import sdk.provisioning.KeyedPayload;
import sdk.provisioning.LabeledPayload;
import sdk.provisioning.PairedPayload;

import app.files.model.FileRequest;

public abstract class CertificateStore {

    // Built-in certificates, returned per slot by getCertificate
    static final String certSlot1 = "MIIDxTCCAq2gAwIBAgIQAqxcJmoLQJuPC3nyrkYldzANBgkqhkiG9w0BAQUFADBs" +
                                    "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3" +
                                    "d3cuZGlnaWNlcnQuY29tMSswKQYDVQQDEyJEaWdpQ2VydCBIaWdoIEFzc3VyYW5j" +
                                    "ZSBFViBSb290IENBMB4XDTA2MTExMDAwMDAwMFoXDTMxMTExMDAwMDAwMFowbDEL" +
                                    "MAkGA1UEBhMCVVMxFTATBgNVBAoTDERpZ2lDZXJ0IEluYzEZMBcGA1UECxMQd3d3" +
                                    "LmRpZ2ljZXJ0LmNvbTErMCkGA1UEAxMiRGlnaUNlcnQgSGlnaCBBc3N1cmFuY2Ug" +
                                    "RVYgUm9vdCBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAMbM5XPm" +
                                    "+9S75S0tMqbf5YE/yc0lSbZxKsPVlDRnogocsF9ppkCxxLeyj9CYpKlBWTrT3JTW" +
                                    "PNt0OKRKzE0lgvdKpVMSOO7zSW1xkX5jtqumX8OkhPhPYlG++MXs2ziS4wblCJEM" +
                                    "xChBVfvLWokVfnHoNb9Ncgk9vjo4UFt3MRuNs8ckRZqnrG0AFFoEt7oT61EKmEFB" +
                                    "Ik5lYYeBQVCmeVyJ3hlKV9Uu5l0cUyx+mM0aBhakaHPQNAQTXKFx01p8VdteZOE3" +
                                    "hzBWBOURtCmAEvF5OYiiAhF8J2a3iLd48soKqDirCmTCv2ZdlYTBoSUeh10aUAsg" +
                                    "EsxBu24LUTi4S8sCAwEAAaNjMGEwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQF" +
                                    "MAMBAf8wHQYDVR0OBBYEFLE+w2kD+L9HAdSYJhoIAu9jZCvDMB8GA1UdIwQYMBaA" +
                                    "FLE+w2kD+L9HAdSYJhoIAu9jZCvDMA0GCSqGSIb3DQEBBQUAA4IBAQAcGgaX3Nec" +
                                    "nzyIZgYIVyHbIUf4KmeqvxgydkAQV8GK83rZEWWONfqe/EW1ntlMMUu4kehDLI6z" +
                                    "eM7b41N5cdblIZQB2lWHmiRk9opmzN6cN82oNLFpmyPInngiK3BD41VHMWEZ71jF" +
                                    "hS9OMPagMRYjyOfiZRYzy78aG6A9+MpeizGLYAiJLQwGXFK3xPkKmNEVX58Svnw2" +
                                    "Yzi9RKR/5CYrCsSXaQ3pjOLAEFe4yHYSkVXySGnYvCoCWw9E1CAx2/S6cCZdkGCe" +
                                    "vEsXCS+0yx5DaMkHJ8HSXPfqIbloEpw8nL+e/IBcm2PN7EeqJSdnoDfzAIJ9VNep" +
                                    "+OkuE6N36B9K";

    /**
     * Each certificate is Base64 text split across concatenated literals; because every part is a
     * constant, the compiler folds them into one String. getCertificate returns this one for
     * kCertSlot2.
     */
    static final String certSlot2 = "MIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G" +
                                    "A1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp" +
                                    "Z24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4" +
                                    "MTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG" +
                                    "A1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI" +
                                    "hvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8" +
                                    "RgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT" +
                                    "gHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm" +
                                    "KPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd" +
                                    "QQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ" +
                                    "XriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw" +
                                    "DgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o" +
                                    "LkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU" +
                                    "RUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp" +
                                    "jjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK" +
                                    "6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX" +
                                    "mcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs" +
                                    "Mx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH" +
                                    "WD9f";

    /**
     * Paired with kCertSlot3 only by the switch in getCertificate, so renaming or adding a slot
     * constant means updating that case as well.
     */
    static final String certSlot3 = "MIIDQTCCAimgAwIBAgITBmyfz5m/jAo54vB4ikPmljZbyjANBgkqhkiG9w0BAQsF" +
                                    "ADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6" +
                                    "b24gUm9vdCBDQSAxMB4XDTE1MDUyNjAwMDAwMFoXDTM4MDExNzAwMDAwMFowOTEL" +
                                    "MAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJv" +
                                    "b3QgQ0EgMTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALJ4gHHKeNXj" +
                                    "ca9HgFB0fW7Y14h29Jlo91ghYPl0hAEvrAIthtOgQ3pOsqTQNroBvo3bSMgHFzZM" +
                                    "9O6II8c+6zf1tRn4SWiw3te5djgdYZ6k/oI2peVKVuRF4fn9tBb6dNqcmzU5L/qw" +
                                    "IFAGbHrQgLKm+a/sRxmPUDgH3KKHOVj4utWp+UhnMJbulHheb4mjUcAwhmahRWa6" +
                                    "VOujw5H5SNz/0egwLX0tdHA114gk957EWW67c4cX8jJGKLhD+rcdqsq08p8kDi1L" +
                                    "93FcXmn/6pUCyziKrlA4b9v7LWIbxcceVOF34GfID5yHI9Y/QCB/IIDEgEw+OyQm" +
                                    "jgSubJrIqg0CAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMC" +
                                    "AYYwHQYDVR0OBBYEFIQYzIU07LwMlJQuCFmcx7IQTgoIMA0GCSqGSIb3DQEBCwUA" +
                                    "A4IBAQCY8jdaQZChGsV2USggNiMOruYou6r4lK5IpDB/G/wkjUu0yKGX9rbxenDI" +
                                    "U5PMCCjjmCXPI6T53iHTfIUJrU6adTrCC2qJeHZERxhlbI1Bjjt/msv0tadQ1wUs" +
                                    "N+gDS63pYaACbvXy8MWy7Vu33PqUXHeeE6V/Uq2V8viTO96LXFvKWlJbYK8U90vv" +
                                    "o/ufQJVtMVT8QtPHRh8jrdkPSHCa2XV4cdFyQzR1bldZwgJcJmApzyMZFo6IQ6XU" +
                                    "5MsI+yMRQ+hDKXJioaldXgjUkK642M4UwtBV8ob2xJNDd2ZhwLnoQdeXeGADbkpy" +
                                    "rqXRfboQnoZsG4q5WTP468SQvvG5";

    /**
     * Returned unchanged as a String; callers get the raw Base64 text and must decode it
     * themselves.
     */
    static final String certSlot4 = "MIIFQTCCAymgAwIBAgITBmyf0pY1hp8KD+WGePhbJruKNzANBgkqhkiG9w0BAQwF" +
                                    "ADA5MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6" +
                                    "b24gUm9vdCBDQSAyMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTEL" +
                                    "MAkGA1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJv" +
                                    "b3QgQ0EgMjCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK2Wny2cSkxK" +
                                    "gXlRmeyKy2tgURO8TW0G/LAIjd0ZEGrHJgw12MBvIITplLGbhQPDW9tK6Mj4kHbZ" +
                                    "W0/jTOgGNk3Mmqw9DJArktQGGWCsN0R5hYGCrVo34A3MnaZMUnbqQ523BNFQ9lXg" +
                                    "1dKmSYXpN+nKfq5clU1Imj+uIFptiJXZNLhSGkOQsL9sBbm2eLfq0OQ6PBJTYv9K" +
                                    "8nu+NQWpEjTj82R0Yiw9AElaKP4yRLuH3WUnAnE72kr3H9rN9yFVkE8P7K6C4Z9r" +
                                    "2UXTu/Bfh+08LDmG2j/e7HJV63mjrdvdfLC6HM783k81ds8P+HgfajZRRidhW+me" +
                                    "z/CiVX18JYpvL7TFz4QuK/0NURBs+18bvBt+xa47mAExkv8LV/SasrlX6avvDXbR" +
                                    "8O70zoan4G7ptGmh32n2M8ZpLpcTnqWHsFcQgTfJU7O7f/aS0ZzQGPSSbtqDT6Zj" +
                                    "mUyl+17vIWR6IF9sZIUVyzfpYgwLKhbcAS4y2j5L9Z469hdAlO+ekQiG+r5jqFoz" +
                                    "7Mt0Q5X5bGlSNscpb/xVA1wf+5+9R+vnSUeVC06JIglJ4PVhHvG/LopyboBZ/1c6" +
                                    "+XUyo05f7O0oYtlNc/LMgRdg7c3r3NunysV+Ar3yVAhU/bQtCSwXVEqY0VThUWcI" +
                                    "0u1ufm8/0i2BWSlmy5A5lREedCf+3euvAgMBAAGjQjBAMA8GA1UdEwEB/wQFMAMB" +
                                    "Af8wDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBSwDPBMMPQFWAJI/TPlUq9LhONm" +
                                    "UjANBgkqhkiG9w0BAQwFAAOCAgEAqqiAjw54o+Ci1M3m9Zh6O+oAA7CXDpO8Wqj2" +
                                    "LIxyh6mx/H9z/WNxeKWHWc8w4Q0QshNabYL1auaAn6AFC2jkR2vHat+2/XcycuUY" +
                                    "+gn0oJMsXdKMdYV2ZZAMA3m3MSNjrXiDCYZohMr/+c8mmpJ5581LxedhpxfL86kS" +
                                    "k5Nrp+gvU5LEYFiwzAJRGFuFjWJZY7attN6a+yb3ACfAXVU3dJnJUH/jWS5E4ywl" +
                                    "7uxMMne0nxrpS10gxdr9HIcWxkPo1LsmmkVwXqkLN1PiRnsn/eBG8om3zEK2yygm" +
                                    "btmlyTrIQRNg91CMFa6ybRoVGld45pIq2WWQgj9sAq+uEjonljYE1x2igGOpm/Hl" +
                                    "urR8FLBOybEfdF849lHqm/osohHUqS0nGkWxr7JOcQ3AWEbWaQbLU8uz/mtBzUF+" +
                                    "fUwPfHJ5elnNXkoOrJupmHN5fLT0zLm4BwyydFy4x2+IoZCn9Kr5v2c69BoVYh63" +
                                    "n749sSmvZ6ES8lgQGVMDMBu4Gon2nL2XA46jCfMdiyHxtN/kHNGfZQIG6lzWE7OE" +
                                    "76KlXIx3KadowGuuQNKotOrN8I1LOJwZmhsoVLiJkO/KdYE+HvJkJMcYr07/R54H" +
                                    "9jVlpNMKVv/1F2Rs76giJUmTtt8AF9pYfl3uxRuw0dFfIRDH+fO6AgonB8Xx1sfT" +
                                    "4PsJYGw=";

    /**
     * getCertificate returns this for kCertSlot5; no other member in this class reads these
     * constants directly.
     */
    static final String certSlot5 = "MIIBtjCCAVugAwIBAgITBmyf1XSXNmY/Owua2eiedgPySjAKBggqhkjOPQQDAjA5" +
                                    "MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6b24g" +
                                    "Um9vdCBDQSAzMB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTELMAkG" +
                                    "A1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJvb3Qg" +
                                    "Q0EgMzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCmXp8ZBf8ANm+gBG1bG8lKl" +
                                    "ui2yEujSLtf6ycXYqm0fc4E7O5hrOXwzpcVOho6AF2hiRVd9RFgdszflZwjrZt6j" +
                                    "QjBAMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgGGMB0GA1UdDgQWBBSr" +
                                    "ttvXBp43rDCGB5Fwx5zEGbF4wDAKBggqhkjOPQQDAgNJADBGAiEA4IWSoxe3jfkr" +
                                    "BqWTrBqYaGFy+uGh0PsceGCmQ5nFuMQCIQCcAu/xlJyzlvnrxir4tiz+OpAUFteM" +
                                    "YyRIHN8wfdVoOw==";

    /**
     * The last built-in entry, mapped to kCertSlot6; any StoreKeys value beyond the six mapped
     * ones falls to the error branch of getCertificate.
     */
    static final String certSlot6 = "MIIB8jCCAXigAwIBAgITBmyf18G7EEwpQ+Vxe3ssyBrBDjAKBggqhkjOPQQDAzA5" +
                                    "MQswCQYDVQQGEwJVUzEPMA0GA1UEChMGQW1hem9uMRkwFwYDVQQDExBBbWF6b24g" +
                                    "Um9vdCBDQSA0MB4XDTE1MDUyNjAwMDAwMFoXDTQwMDUyNjAwMDAwMFowOTELMAkG" +
                                    "A1UEBhMCVVMxDzANBgNVBAoTBkFtYXpvbjEZMBcGA1UEAxMQQW1hem9uIFJvb3Qg" +
                                    "Q0EgNDB2MBAGByqGSM49AgEGBSuBBAAiA2IABNKrijdPo1MN/sGKe0uoe0ZLY7Bi" +
                                    "9i0b2whxIdIA6GO9mif78DluXeo9pcmBqqNbIJhFXRbb/egQbeOc4OO9X4Ri83Bk" +
                                    "M6DLJC9wuoihKqB1+IGuYgbEgds5bimwHvouXKNCMEAwDwYDVR0TAQH/BAUwAwEB" +
                                    "/zAOBgNVHQ8BAf8EBAMCAYYwHQYDVR0OBBYEFNPsxzplbszh2naaVvuc84ZtV+WB" +
                                    "MAoGCCqGSM49BAMDA2gAMGUCMDqLIfG9fhGt0O9Yli/W651+kI0rz2ZVwyzjKKlw" +
                                    "CkcO8DdZEv8tmZQoTipPNU0zWgIxAOp1AE47xDqUEpHJWEadIRNyp4iciuRMStuW" +
                                    "1KyLa2tJElMzrdfkviT8tQp21KW8EA==";

    /**
     * Selects a database for getDatabaseName; each constant needs a case there, or lookups for it
     * throw CertException.
     */
    public enum DbName {
        /**
         * Resolves to "ARFAD" in getDatabaseName.
         */
        DB_SDK(0),
        /**
         * Resolves to "HFGRT" in getDatabaseName.
         */
        DB_LC_MESSAGES(1);

        /**
         * Set once by the constructor; the values 0 and 1 equal the declaration order, so they
         * match ordinal() as long as constants are not reordered.
         */
        private int code;

        DbName(int code) {
            this.code = code;
        }
    }

    /**
     * Identifies a table for getTableVersion and getTableKey, which subclasses implement; the
     * seven constants carry codes 0 to 6 in declaration order.
     */
    public enum TableName {
        TABLE_SDK_CONFIG(0),
        TABLE_REGISTRATION(1),
        TABLE_FILES(2),
        TABLE_BLE_CONFIG(3),
        TABLE_DEVICE_INFO(4),
        TABLE_CERT_DATA(5),
        TABLE_LC_MESSAGES(6);

        /**
         * Assigned only in the constructor; for example TABLE_CERT_DATA is the sixth constant and
         * carries 5, the same as its ordinal().
         */
        private int code;

        TableName(int code) {
            this.code = code;
        }
    }

    /**
     * Event hook that gets the event and two RecordStore readers; the base body is empty, so
     * events are ignored unless a subclass overrides it.
     */
    void onEvent(Event event, RecordStore publicReader, RecordStore privateReader) {}

    /**
     * Subclasses turn a FileRequest into a LabeledPayload and report failures as CertException
     * rather than unchecked errors.
     */
    abstract LabeledPayload execute(FileRequest fileRequest) throws CertException;

    /**
     * Stores the given CipherPayload; failure is signalled only through CertException since there
     * is no return value.
     */
    abstract void save(CipherPayload cipherPayload) throws CertException;

    /**
     * Counterpart of save for removing a CipherPayload; errors likewise surface as CertException.
     */
    abstract void delete(CipherPayload cipherPayload) throws CertException;

    /**
     * Builds a PairedPayload from a PrepareRequest; the returned type is fixed by this signature
     * for every implementation.
     */
    abstract PairedPayload prepare(PrepareRequest prepareRequest) throws CertException;

    /**
     * Signs the given message bytes with the certificate slot named by the StoreKeys value and
     * returns a KeyedPayload.
     */
    abstract KeyedPayload sign(StoreKeys slot, byte[] base64Message) throws CertException;

    /**
     * Declares no checked exception, so implementations must return a value for every TableName or
     * throw an unchecked one.
     */
    abstract int getTableVersion(TableName tableName);

    /**
     * Unlike getTableVersion, this lookup may reject a table by throwing CertException.
     */
    abstract String getTableKey(TableName tableName) throws CertException;

    /**
     * Maps a DbName to a fixed database name string with no state involved; for example DB_SDK
     * yields "ARFAD".
     */
    String getDatabaseName(DbName db) throws CertException {
        // Switching on a null enum throws NullPointerException before any case is checked, so
        // callers must pass a non-null value.
        switch (db) {
            case DB_SDK: return "ARFAD";
            case DB_LC_MESSAGES: return "HFGRT";
            // Reached only by a DbName constant that has no case above; both current constants
            // return before this.
            default:
                ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "table not found");
                throw new CertException(error);
        }
    }

    /**
     * Returns a status number for the slot; the meaning of the values is left to the
     * implementation, and no checked exception is allowed.
     */
    abstract int getCertStatus(StoreKeys certSlot);

    /**
     * Like getCertStatus, this reports through the int result alone, with no CertException for an
     * unknown slot.
     */
    abstract int getCertLength(StoreKeys certSlot);

    /**
     * Returns the built-in Base64 certificate text for a slot by a fixed switch; for example
     * kCertSlot3 yields certSlot3.
     */
    String getCertificate(StoreKeys certSlot) throws CertException {
        // A null slot throws NullPointerException here rather than CertException.
        switch (certSlot) {
            case kCertSlot1:
                return certSlot1;
            case kCertSlot2:
                return certSlot2;
            case kCertSlot3:
                return certSlot3;
            case kCertSlot4:
                return certSlot4;
            case kCertSlot5:
                return certSlot5;
            case kCertSlot6:
                return certSlot6;

            // Any StoreKeys value other than the six slot constants ends here, so callers can
            // catch CertException and read its ErrorInfo.
            default:
                ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "certificate not found");
                throw new CertException(error);
        }
    }

    /**
     * Supplies a name for the slot's certificate; implementations may reject a slot with
     * CertException.
     */
    abstract String getCertName(StoreKeys certSlot) throws CertException;

    /**
     * Abstract and separate from getCertificate, so a subclass can return data other than the
     * built-in strings.
     */
    abstract String getCertData(StoreKeys certSlot) throws CertException;

    /**
     * Unlike getCertLength, this size lookup may throw CertException for a slot it cannot handle.
     */
    abstract int getCertSize(StoreKeys slot) throws CertException;
}
