/*
 * Holds one shared registry of the fifteen listed PlatformPackage classes and creates instances
 * from them by reflection. A caller maps a PackageType to a class with findPackageClass, which
 * reads each class's PackageName annotation. It then passes that class to createPackageInstance,
 * which invokes the class's no-argument primary constructor.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import kotlin.jvm.JvmStatic
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor

import se.selmerex.revival.plugin.deployment.platformpackage.types.AccountManagement
import se.selmerex.revival.plugin.deployment.platformpackage.types.Allowances
import se.selmerex.revival.plugin.deployment.platformpackage.types.Apn
import se.selmerex.revival.plugin.deployment.platformpackage.types.ApplicationFromFile
import se.selmerex.revival.plugin.deployment.platformpackage.types.EnableSystemApps
import se.selmerex.revival.plugin.deployment.platformpackage.types.ExchangeMail
import se.selmerex.revival.plugin.deployment.platformpackage.types.HideShowApps
import se.selmerex.revival.plugin.deployment.platformpackage.types.Kiosk
import se.selmerex.revival.plugin.deployment.platformpackage.types.KioskSamsung
import se.selmerex.revival.plugin.deployment.platformpackage.types.Passcode
import se.selmerex.revival.plugin.deployment.platformpackage.types.Restriction
import se.selmerex.revival.plugin.deployment.platformpackage.types.RuntimePermissions
import se.selmerex.revival.plugin.deployment.platformpackage.types.SystemUpdate
import se.selmerex.revival.plugin.deployment.platformpackage.types.Vpn
import se.selmerex.revival.plugin.deployment.platformpackage.types.Wifi

class PackageFactory {
    companion object {
        @get:JvmStatic
        val instance: PackageFactory by lazy { Factory.instance }
    }

    private object Factory {
        val instance = PackageFactory()
    }

    /**
     * Order matters here: the lookup returns the first class whose annotation matches, so an
     * earlier entry wins on a duplicate type. A class left out of this array is never found.
     */
    private val packageClasses: Array<KClass<out PlatformPackage>> = arrayOf(
            Passcode::class,
            Wifi::class,
            ExchangeMail::class,
            Restriction::class,
            Kiosk::class,
            KioskSamsung::class,
            ApplicationFromFile::class,
            RuntimePermissions::class,
            Allowances::class,
            HideShowApps::class,
            EnableSystemApps::class,
            AccountManagement::class,
            Vpn::class,
            Apn::class,
            SystemUpdate::class)

    fun findPackageClass(type: PackageType): KClass<out PlatformPackage>? {
        // A class without @PackageName yields null here and never matches. If no listed class
        // declares the type, the result is null.
        return packageClasses.firstOrNull { it.findAnnotation<PackageName>()?.type == type }
    }
    
    fun <T : Any> createPackageInstance(kClass: KClass<T>): PlatformPackage? {
        val constructor = kClass.primaryConstructor
        // Only a parameterless primary constructor qualifies. A class whose constructor takes
        // parameters, even defaulted ones, or a class with no primary constructor returns null.
        if (constructor != null && constructor.parameters.isEmpty()) {
            val instance = constructor.call()
            // Any class is accepted, so the object is built first and discarded unless it is a
            // PlatformPackage.
            if (instance is PlatformPackage) {
                return instance
            }
        }
        return null
    }

}
