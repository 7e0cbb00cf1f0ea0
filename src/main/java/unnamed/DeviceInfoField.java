/*
 * Enumerates sixteen device-information field keys; declaration order sets each ordinal.
 */
package unnamed;

public enum DeviceInfoField {
    NAME,
    VERSION,
    SN,
    TEMPERATURE,
    VCC_MCU,
    TRANSFER,
    LED1,
    LED2,
    TIME,
    EVIKEY_MESSAGE,
    PIN_RETRY,
    PIN_DELAY,
    SECURITY,
    STANDBY,
    PIN_IMEI,
    OVERTEMP_PIN
}
