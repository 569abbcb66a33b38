/*
 * Checks three helpers with plain JUnit: FileNames.baseName, the delegate PlatformCompat chooses
 * by SDK level, and addSuppressed on two helper classes. For the SDK cases, compatAtSdk loads a
 * second copy of the app.platform classes through its own class loader. That loader supplies a
 * generated android.os.Build$VERSION whose SDK_INT is a chosen constant, so the same code runs as
 * if on devices of different levels.
 */
package briririx.toktok.tiktokdownloader.nowatermark

import app.compat.ThrowableCompat
import app.platform.PlatformCompat
import delegates.LegacyDelegate
import errors.SuppressionHelper
import fileutil.FileNames
import java.io.File
import moderndelegates.ModernDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/**
 * The helper classes no screen calls. Plain JUnit: off Android, SdkVersion.sdkInt is null.
 */
class HelpersTest {

    @Test
    fun baseNameCutsAtTheLastDotOfTheName() {
        // Only the last dot of the file name counts: a dot in a folder name such as my.dir leaves
        // README whole, and clip.part.mp4 keeps clip.part.
        assertEquals("clip.part", FileNames.baseName(File("/sdcard/Download/clip.part.mp4")))
        assertEquals("README", FileNames.baseName(File("/sdcard/my.dir/README")))
    }

    @Test
    fun delegateFollowsTheSdkLevel() {
        // With no level (null), the default is ModernDelegate; 23 gives LegacyDelegate and 24
        // gives ModernDelegate, so the switch lies between those two levels.
        assertNull(PlatformCompat.SdkVersion.sdkInt)
        assertTrue(PlatformCompat().createDelegate() is ModernDelegate)
        assertTrue(compatAtSdk(23).createDelegate() is LegacyDelegate)
        assertTrue(compatAtSdk(24).createDelegate() is ModernDelegate)
    }

    @Test
    fun addSuppressedRecordsTheExceptionOnTheCause() {
        // Each helper must put exception into cause's suppressed array, not the other way round.
        for (helper in listOf(SuppressionHelper(), ThrowableCompat())) {
            val cause = IllegalStateException("cause")
            val exception = RuntimeException("closing")
            helper.addSuppressed(cause, exception)
            assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
        }
    }

    /**
     * PlatformCompat loaded afresh where android.os.Build.VERSION.SDK_INT is [sdk], as on a device
     * of that level.
     */
    private fun compatAtSdk(sdk: Int): SuppressionHelper {
        // Generates a class holding only a public static final int SDK_INT. Passing sdk as the
        // field's constant value makes readers see sdk without any static initializer.
        val version = ClassWriter(0).run {
            visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "android/os/Build\$VERSION", null, "java/lang/Object", null)
            visitField(Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC or Opcodes.ACC_FINAL, "SDK_INT", "I", null, sdk)
            visitEnd()
            toByteArray()
        }
        // Child-first for two cases only: Build$VERSION comes from the generated bytes, and
        // app.platform classes are redefined from the parent's .class resources so that they link
        // against that VERSION. findLoadedClass under the lock prevents defining a class twice;
        // every other name goes to the parent.
        val loader = object : ClassLoader(HelpersTest::class.java.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                findLoadedClass(name) ?: when {
                    name == "android.os.Build\$VERSION" -> defineClass(name, version, 0, version.size)
                    name.startsWith("app.platform.") -> {
                        val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes()
                        defineClass(name, bytes, 0, bytes.size)
                    }
                    else -> super.loadClass(name, resolve)
                }
            }
        }
        // The cast works because SuppressionHelper lies outside app.platform, so the parent loads
        // it and both copies share that one type.
        return loader.loadClass(PlatformCompat::class.java.name).getDeclaredConstructor().newInstance() as SuppressionHelper
    }
}
