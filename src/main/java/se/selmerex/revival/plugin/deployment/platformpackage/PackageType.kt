/*
 * Identifies the kinds of platform package. PackageFactory matches a type against each registered
 * class's PackageName annotation, so a value leads to an instance only when a listed class
 * declares it.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

enum class PackageType(val type: String) {
    Unknown("Unknown"),
    Passcode("Passcode"),
    Wifi("Wifi"),
    ExchangeMail("ExchangeMail"),
    Restriction("Restriction"),
    Kiosk("Kiosk"),
    KioskSamsung("KioskSamsung"),
    ApplicationFromFile("ApplicationFromFile"),
    RuntimePermissions("RuntimePermissions"),
    Allowances("Allowances"),
    HideShowApps("HideShowApps"),
    EnableSystemApps("EnableSystemApps"),
    AccountManagement("AccountManagement"),
    Vpn("Vpn"),
    Apn("Apn"),
    SystemUpdate("SystemUpdate")
}
