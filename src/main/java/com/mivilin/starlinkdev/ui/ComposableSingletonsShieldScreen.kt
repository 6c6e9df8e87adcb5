package com.mivilin.starlinkdev.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts below are unchecked because each function reference is stored under a plain FunctionN
 * type; the arity must match what callers invoke.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ShieldScreenKt` {
    /**
     * Each instance is created once and shared by every caller. The integer is its group key and
     * must stay unique within this object, and false marks the lambda as untracked.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2056826837, false, ::ShieldScreenLambda1) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(391458257, false, ::ShieldScreenLambda2) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(656887463, false, ::ShieldScreenLambda3) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1832222600, false, ::ShieldScreenLambda4) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(216208651, false, ::ShieldScreenLambda5) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-683144691, false, ::ShieldScreenLambda6) as Function3<RowScope, Composer, Int, Unit>
}
