package com.mivilin.starlinkdev

import android.app.Application

/** Application : détient l'unique contrôleur, partagé par l'activité, le service et le widget. */
class App : Application() {
    val ctl by lazy { StarlinkController(this) }
}
