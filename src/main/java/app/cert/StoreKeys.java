/*
 * Names each stored entry and ties it to one table. CertDatabase uses the constant's name() as the
 * record id and getTable() to pick the table, key id and layout for it.
 */
package app.cert;

import app.cert.CertificateStore.TableName;

/**
 * The entries of the SDK store: per table its magic word, version, IV, data key, key version and
 * table secret, and the six certificate slots. Each entry belongs to one table.
 */
public enum StoreKeys {
    /**
     * The constant names are stored ids and the input to computeMagicWord, so renaming one makes
     * its stored value and its magic word unreachable.
     */
    kSdkConfigDataMagicWord(TableName.TABLE_SDK_CONFIG),
    kSdkConfigDataVersion(TableName.TABLE_SDK_CONFIG),
    kSdkConfigDataIv(TableName.TABLE_SDK_CONFIG),
    kSdkConfigDataKey(TableName.TABLE_SDK_CONFIG),
    kSdkConfigDataKeyVersion(TableName.TABLE_SDK_CONFIG),
    kSdkConfigDataTableSecret(TableName.TABLE_SDK_CONFIG),
    kRegistrationDataMagicWord(TableName.TABLE_REGISTRATION),
    kRegistrationDataVersion(TableName.TABLE_REGISTRATION),
    kRegistrationDataIv(TableName.TABLE_REGISTRATION),
    kRegistrationDataKey(TableName.TABLE_REGISTRATION),
    kRegistrationDataKeyVersion(TableName.TABLE_REGISTRATION),
    kRegistrationDataTableSecret(TableName.TABLE_REGISTRATION),
    kFileDataMagicWord(TableName.TABLE_FILES),
    kFileDataVersion(TableName.TABLE_FILES),
    kFileDataIv(TableName.TABLE_FILES),
    kFileDataKey(TableName.TABLE_FILES),
    kFileDataKeyVersion(TableName.TABLE_FILES),
    kFileDataTableSecret(TableName.TABLE_FILES),
    /**
     * The BLE, device-info and certificate tables have no KeyVersion entry, unlike the other four
     * tables.
     */
    kBleConfigDataMagicWord(TableName.TABLE_BLE_CONFIG),
    kBleConfigDataVersion(TableName.TABLE_BLE_CONFIG),
    kBleConfigDataIv(TableName.TABLE_BLE_CONFIG),
    kBleConfigDataKey(TableName.TABLE_BLE_CONFIG),
    kBleConfigDataTableSecret(TableName.TABLE_BLE_CONFIG),
    kDeviceInfoDataMagicWord(TableName.TABLE_DEVICE_INFO),
    kDeviceInfoDataVersion(TableName.TABLE_DEVICE_INFO),
    kDeviceInfoDataIv(TableName.TABLE_DEVICE_INFO),
    kDeviceInfoDataKey(TableName.TABLE_DEVICE_INFO),
    kDeviceInfoDataTableSecret(TableName.TABLE_DEVICE_INFO),
    kCertDataMagicWord(TableName.TABLE_CERT_DATA),
    kCertDataVersion(TableName.TABLE_CERT_DATA),
    kCertDataIv(TableName.TABLE_CERT_DATA),
    kCertDataKey(TableName.TABLE_CERT_DATA),
    kCertDataTableSecret(TableName.TABLE_CERT_DATA),
    kLcMessageDataMagicWord(TableName.TABLE_LC_MESSAGES),
    kLcMessageDataVersion(TableName.TABLE_LC_MESSAGES),
    kLcMessageDataIv(TableName.TABLE_LC_MESSAGES),
    kLcMessageDataKey(TableName.TABLE_LC_MESSAGES),
    kLcMessageDataKeyVersion(TableName.TABLE_LC_MESSAGES),
    kLcMessageDataTableSecret(TableName.TABLE_LC_MESSAGES),
    /**
     * The certificate slots share TABLE_CERT_DATA, so at a merged level they are kept in
     * SDK_CONFIG and encrypted with its key id.
     */
    kCertSlot1(TableName.TABLE_CERT_DATA),
    kCertSlot2(TableName.TABLE_CERT_DATA),
    kCertSlot3(TableName.TABLE_CERT_DATA),
    kCertSlot4(TableName.TABLE_CERT_DATA),
    kCertSlot5(TableName.TABLE_CERT_DATA),
    kCertSlot6(TableName.TABLE_CERT_DATA);

    private final TableName table;

    StoreKeys(TableName table) {
        this.table = table;
    }

    /**
     * Package-private, so only code in app.cert reads an entry's table.
     */
    TableName getTable() {
        return table;
    }
}
