/*
 * Wraps a PipCompositionActivity receiver as a no-argument Unit function whose invoke calls that
 * activity's export method.
 */
package app.iso.gk.ui.edit

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportFunctionReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, PipCompositionActivity::class.java, "export", "export()V", 0),
    kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() = (receiver as PipCompositionActivity).export()
}
