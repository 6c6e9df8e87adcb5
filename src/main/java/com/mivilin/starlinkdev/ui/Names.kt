package com.mivilin.starlinkdev.ui

// Noms en minuscules sous lesquels une partie des écrans lit les couleurs et le contrôleur.

val cyan = Cyan
val teal = Teal
val green = Green
val amber = Amber
val red = Red
val surf = Surf
val surf2 = Surf2
val muted = Muted
val localCtl = LocalCtl
