/*
 * Applies a device-admin policy that allows or blocks account types on the device, merged with
 * every other package of the same type that the package manager returns. accept only checks that
 * the app is device or profile owner. install disables each known account type unless this package
 * allows it and no other package disallows it, then applies wildcard allow and block lists by
 * substring against the types of accounts currently present. remove restores known types and
 * wildcard-matched types to what the remaining packages imply. Both install and remove turn any
 * exception into an Error result with code 500.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.accounts.AccountManager
import android.util.Log
import java.util.Locale
import java.util.stream.Collectors
import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

/**
 * Every allow flag defaults to false, so installing a package that sets none of them, with no
 * other packages present, disables all twelve known account types.
 */
@PackageName(name = "AccountManagement", type = PackageType.AccountManagement)
class AccountManagement  : PlatformPackage(PackageType.AccountManagement) {
    /**
     * Exact account type strings passed straight to setAccountManagementDisabled; unlike the
     * wildcard lists they are never substring-matched against installed accounts.
     */
    val GOOGLE_ACCOUNT = "com.google"
    val FACEBOOK_ACCOUNT = "com.facebook.auth.login"
    val FACEBOOK_MESSENGER_ACCOUNT = "com.facebook.messenger"
    val TWITTER_ACCOUNT = "com.twitter.android.auth.login"
    val SKYPE_ACCOUNT = "com.skype.contacts.sync"
    val MS_OUTLOOK_ACCOUNT = "com.microsoft.office.outlook.USER_ACCOUNT"
    val LINKEDIN_ACCOUNT = "com.linkedin.android"
    val WHATSAPP_ACCOUNT = "com.whatsapp"
    val VIBER_ACCOUNT = "com.viber.voip"
    val MS_OFFICE_ACCOUNT = "com.microsoft.office"
    val ONE_DRIVE_ACCOUNT = "com.microsoft.skydrive"
    val DROPBOX_ACCOUNT = "com.dropbox.android.account"

    /**
     * In install, a false flag here disables that known type; remove never reads this package's
     * flags, only those of the other packages.
     */
    @PackageMember(name = "allowfacebook") var allowfacebook: Boolean = false
    @PackageMember(name = "allowfacebookmessenger") var allowfacebookmessenger: Boolean = false
    @PackageMember(name = "allowtwitter") var allowtwitter: Boolean = false
    @PackageMember(name = "allowwhatsapp") var allowwhatsapp: Boolean = false
    @PackageMember(name = "allowlinkedin") var allowlinkedin: Boolean = false
    @PackageMember(name = "allowskype") var allowskype: Boolean = false
    @PackageMember(name = "allowviber") var allowviber: Boolean = false
    @PackageMember(name = "allowdropbox") var allowdropbox: Boolean = false
    @PackageMember(name = "allowoutlook") var allowoutlook: Boolean = false
    @PackageMember(name = "allowoffice") var allowoffice: Boolean = false
    @PackageMember(name = "allowonedrive") var allowonedrive: Boolean = false
    @PackageMember(name = "allowgoogle") var allowgoogle: Boolean = false
    /**
     * Each entry is lowercased with the default locale and tested as a substring of each present
     * account's type, which is not lowercased; e.g. entry "Mail" matches type "com.example.mail"
     * but not "com.example.MAIL".
     */
    @PackageMember(name = "allowotheraccounts") var allowotheraccounts: ArrayList<String> = arrayListOf()
    /**
     * Matched the same way as the allow list; in install these entries are applied after the allow
     * entries, so a type matched by both ends up disabled.
     */
    @PackageMember(name = "blockotheraccounts") var blockotheraccounts: ArrayList<String> = arrayListOf()

    /**
     * Acceptance depends only on ownership, not on the flag values; a rejection carries code 422.
     */
    override fun accept(): PackageResult {
        val admin = DeviceAdminCreator.newInstance(anyContext)

        // Either ownership mode is enough here and in install and remove.
        if(admin.isRevivalDeviceOwner() || admin.isRevivalProfileOwner())
            return  packageResultWithId(PackageStatus.Accepted, true)
        else
            return  packageResultWithId(PackageStatus.Rejected, true, 422, "User not device or profile owner.")
    }

    /**
     * Order matters: known types first, then allow wildcards, then block wildcards, each call
     * overwriting earlier ones for the same type.
     */
    override fun install(): PackageResult {
        try {
            val context = anyContext

            val admin = DeviceAdminCreator.newInstance(context)

            // When the app is neither owner, nothing is applied and the method still falls through
            // to a Success result.
            if (admin.isRevivalDeviceOwner() || admin.isRevivalProfileOwner()) {
                // Other packages of the same type, excluding this one; if the list is empty, every
                // any() check below is false and this package's flags alone decide.
                val otherAccountManagement = PlatformPackageManager.instance.getOtherPackagesOfSameType<AccountManagement>(this)

                // known accounts: disabled when any other config disallows them, otherwise this config decides
                if (otherAccountManagement.filter { ds -> !ds.allowgoogle }.any()) {
                    // Disabled = any other package disallows, or this one does; e.g. this
                    // allowgoogle=true and another allowgoogle=false gives disabled=true.
                    admin.setAccountManagementDisabled(GOOGLE_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(GOOGLE_ACCOUNT, !allowgoogle)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowfacebook }.any()) {
                    admin.setAccountManagementDisabled(FACEBOOK_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(FACEBOOK_ACCOUNT, !allowfacebook)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowfacebookmessenger }.any()) {
                    admin.setAccountManagementDisabled(FACEBOOK_MESSENGER_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(FACEBOOK_MESSENGER_ACCOUNT, !allowfacebookmessenger)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowlinkedin }.any()) {
                    admin.setAccountManagementDisabled(LINKEDIN_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(LINKEDIN_ACCOUNT, !allowlinkedin)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowtwitter }.any()) {
                    admin.setAccountManagementDisabled(TWITTER_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(TWITTER_ACCOUNT, !allowtwitter)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowwhatsapp }.any()) {
                    admin.setAccountManagementDisabled(WHATSAPP_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(WHATSAPP_ACCOUNT, !allowwhatsapp)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowviber }.any()) {
                    admin.setAccountManagementDisabled(VIBER_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(VIBER_ACCOUNT, !allowviber)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowoffice }.any()) {
                    admin.setAccountManagementDisabled(MS_OFFICE_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(MS_OFFICE_ACCOUNT, !allowoffice)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowonedrive }.any()) {
                    admin.setAccountManagementDisabled(ONE_DRIVE_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(ONE_DRIVE_ACCOUNT, !allowonedrive)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowskype }.any()) {
                    admin.setAccountManagementDisabled(SKYPE_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(SKYPE_ACCOUNT, !allowskype)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowdropbox }.any()) {
                    admin.setAccountManagementDisabled(DROPBOX_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(DROPBOX_ACCOUNT, !allowdropbox)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowoutlook }.any()) {
                    admin.setAccountManagementDisabled(MS_OUTLOOK_ACCOUNT, true)
                } else {
                    admin.setAccountManagementDisabled(MS_OUTLOOK_ACCOUNT, !allowoutlook)
                }

                // otheraccounts and blockotheraccounts within the same package type
                Log.d("Snow", "otheraccounts")
                // The whole wildcard section is skipped when both lists are empty, so install
                // leaves non-listed account types as they were.
                if(allowotheraccounts.isNotEmpty() || blockotheraccounts.isNotEmpty()) {
                    val accountManager = AccountManager.get(context)
                    // Only accounts already present on the device get per-type calls; wildcard
                    // strings are additionally applied as types themselves below.
                    val accounts = accountManager.accounts

                    Log.d("Snow", "allowotheraccounts: " + allowotheraccounts)
                    Log.d("Snow", "blockotheraccounts: " + blockotheraccounts)

                    // Flattened block entries of all other packages; their allow entries are not
                    // consulted during install.
                    val otherblockwildcards: List<String> = otherAccountManagement.stream()
                        .map { acm -> acm.blockotheraccounts }
                        .flatMap({ l -> l.stream() })
                        .collect(Collectors.toList())

                    Log.d("Snow", "otherblockwildcards: " + otherblockwildcards)

                    // enable allowed accounts unless another config blocks them, then disable blocked ones
                    allowotheraccounts.forEach { allowwildcard ->
                        accounts.forEach { account ->
                            Log.d("Snow", "allow accountName: " + account.type)
                            // Substring match, e.g. wildcard "example" matches type
                            // "com.example.sync".
                            if (account.type.contains(allowwildcard.lowercase(Locale.getDefault()))) {
                                var allow = true
                                otherblockwildcards.forEach { blockwildcard ->
                                    Log.d("Snow", "blockwildcard: " + blockwildcard)
                                    // One matching block entry from another package is enough to
                                    // veto enabling; this package's own block list is handled in
                                    // the later pass.
                                    if (account.type.contains(blockwildcard.lowercase(Locale.getDefault()))) {
                                        allow = false
                                    }
                                }

                                // A vetoed type gets no call here, so whatever state it had before
                                // stays in place.
                                if (allow) {
                                    Log.d("Snow", "enable account: " + account.type)
                                    admin.setAccountManagementDisabled(account.type, false)
                                }
                            }
                        }
                        // The wildcard text itself is also enabled as an account type unless it
                        // contains some other package's block entry; e.g. allow "com.example.app"
                        // with another block "example" leaves it untouched.
                        if (otherblockwildcards.none { allowwildcard.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault())) }) {
                            admin.setAccountManagementDisabled(allowwildcard, false)
                        }
                    }
                    // Block pass: disables each present matching type and the block text itself,
                    // regardless of any other package's allow entries.
                    blockotheraccounts.forEach { blockwildcard ->
                        accounts.forEach { account ->
                            Log.d("Snow", "block accountName: " + account.type)
                            if (account.type.contains(blockwildcard.lowercase(Locale.getDefault()))) {
                                Log.d("Snow", "disable account: " + account.type)
                                admin.setAccountManagementDisabled(account.type, true)
                            }
                        }
                        admin.setAccountManagementDisabled(blockwildcard, true)
                    }
                }
            }
        }
        catch (ex:Exception) {
            // An exception stops the remaining calls, but calls already made stay applied; a null
            // message falls back to the generic text.
            return packageResultWithId(PackageStatus.Error, true, 500,ex.message ?: "An unknown error occurred")
        }

        // Success is returned both after applying the policy and when ownership was missing.
        return  packageResultWithId(PackageStatus.Success)
    }

    /**
     * Undoes this package's contribution by recomputing each affected type from the other packages
     * only.
     */
    override fun remove(): PackageResult {
        try {
            val context = anyContext
            val admin = DeviceAdminCreator.newInstance(context)

            if (admin.isRevivalDeviceOwner() || admin.isRevivalProfileOwner()) {
                // Fetched the same way as in install; with no other packages every known type is
                // re-enabled.
                val otherAccountManagement = PlatformPackageManager.instance.getOtherPackagesOfSameType<AccountManagement>(this)

                // known accounts: enabled only when no other config disallows them
                if (otherAccountManagement.filter { ds -> !ds.allowgoogle }.none()) {
                    // Enabled only when no other package disallows; e.g. two others with
                    // allowgoogle true and false leave Google disabled.
                    admin.setAccountManagementDisabled(GOOGLE_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(GOOGLE_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowfacebook }.none()) {
                    admin.setAccountManagementDisabled(FACEBOOK_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(FACEBOOK_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowfacebookmessenger }.none()) {
                    admin.setAccountManagementDisabled(FACEBOOK_MESSENGER_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(FACEBOOK_MESSENGER_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowlinkedin }.none()) {
                    admin.setAccountManagementDisabled(LINKEDIN_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(LINKEDIN_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowtwitter }.none()) {
                    admin.setAccountManagementDisabled(TWITTER_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(TWITTER_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowwhatsapp }.none()) {
                    admin.setAccountManagementDisabled(WHATSAPP_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(WHATSAPP_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowviber }.none()) {
                    admin.setAccountManagementDisabled(VIBER_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(VIBER_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowoffice }.none()) {
                    admin.setAccountManagementDisabled(MS_OFFICE_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(MS_OFFICE_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowonedrive }.none()) {
                    admin.setAccountManagementDisabled(ONE_DRIVE_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(ONE_DRIVE_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowskype }.none()) {
                    admin.setAccountManagementDisabled(SKYPE_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(SKYPE_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowdropbox }.none()) {
                    admin.setAccountManagementDisabled(DROPBOX_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(DROPBOX_ACCOUNT, true)
                }

                if (otherAccountManagement.filter { ds -> !ds.allowoutlook }.none()) {
                    admin.setAccountManagementDisabled(MS_OUTLOOK_ACCOUNT, false)
                } else {
                    admin.setAccountManagementDisabled(MS_OUTLOOK_ACCOUNT, true)
                }

                // otheraccounts and blockotheraccounts within the same package type
                if(allowotheraccounts.isNotEmpty() || blockotheraccounts.isNotEmpty()) {
                    val accountManager = AccountManager.get(context)
                    val accounts = accountManager.accounts

                    // Allow and block entries of all other packages, flattened; both decide what
                    // the wildcard-matched types revert to.
                    val otherallowwildcards: List<String> = otherAccountManagement.stream()
                        .map { acm -> acm.allowotheraccounts }
                        .flatMap{ l -> l.stream() }
                        .collect(Collectors.toList())

                    val otherblockwildcards: List<String> = otherAccountManagement.stream()
                        .map { acm -> acm.blockotheraccounts }
                        .flatMap{ l -> l.stream() }
                        .collect(Collectors.toList())

                    allowotheraccounts.forEach { allowwildcard ->
                        accounts.forEach { account ->
                            if (account.type.contains(allowwildcard.lowercase(Locale.getDefault()))) {
                                // Starts disabled, becomes enabled if any other allow entry
                                // matches, then any matching other block forces disabled again, so
                                // blocks win; e.g. type "com.example.mail" with other allow
                                // "example" and other block "mail" stays disabled.
                                var disable = true
                                // This lambda parameter shadows the outer allowwildcard, so the
                                // test inside uses the other package's entry, not this package's.
                                otherallowwildcards.forEach { allowwildcard ->
                                    if (account.type.contains(allowwildcard.lowercase(Locale.getDefault()))) {
                                        disable = false
                                    }
                                }
                                otherblockwildcards.forEach { blockwildcard ->
                                    if (account.type.contains(blockwildcard.lowercase(Locale.getDefault()))) {
                                        disable = true
                                    }
                                }

                                // Called for every matched present type, so each one ends in an
                                // explicit state rather than keeping what install set.
                                admin.setAccountManagementDisabled(account.type, disable)
                            }
                        }
                        // The wildcard text itself is disabled if no other allow entry is a
                        // substring of it, or if any other block entry is; e.g. "com.example" with
                        // other allow "example" and no blocks gives false, so it is enabled.
                        admin.setAccountManagementDisabled(allowwildcard,
                            otherallowwildcards.none { allowwildcard.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault())) } ||
                            otherblockwildcards.any { allowwildcard.lowercase(Locale.getDefault()).contains(it.lowercase(Locale.getDefault())) })
                    }
                    // This package's blocks are lifted only where another package's allow entry
                    // matches; other packages' blocks are not checked here, and unmatched types
                    // receive no call and stay disabled.
                    blockotheraccounts.forEach { blockwildcard ->
                        accounts.forEach { account ->
                            if (account.type.contains(blockwildcard.lowercase(Locale.getDefault()))) {
                                var allow = false
                                otherallowwildcards.forEach { allowwildcard ->
                                    if (account.type.contains(allowwildcard.lowercase(Locale.getDefault()))) {
                                        allow = true
                                    }
                                }

                                // Without a matching allow the disabled state from install
                                // remains, and the block text itself is never re-enabled here.
                                if (allow) {
                                    admin.setAccountManagementDisabled(account.type, false)
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ex:Exception) {
            // Same error mapping as install; partial changes made before the failure are not
            // rolled back.
            return packageResultWithId(PackageStatus.Error, true, 500,ex.message ?: "An unknown error occurred")
        }

        // As in install, Success is also returned when the ownership check failed and nothing ran.
        return  packageResultWithId(PackageStatus.Success)
    }

    /**
     * Resets all twelve flags to false and empties allowotheraccounts; blockotheraccounts keeps
     * its entries, and no device policy call is made.
     */
    private fun clear() {
        allowfacebook = false
        allowfacebookmessenger = false
        allowtwitter = false
        allowwhatsapp = false
        allowlinkedin = false
        allowskype = false
        allowviber = false
        allowdropbox = false
        allowoutlook = false
        allowoffice = false
        allowonedrive = false
        allowgoogle = false
        allowotheraccounts.clear()
    }
}
