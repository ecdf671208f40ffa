package io.gallero.sdk.ui.di.modules

import dagger.Module
import dagger.Provides
import io.gallero.sdk.ui.di.BackgroundTaskScheduler
import io.gallero.sdk.ui.di.UiScheduler
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Provides the schedulers: background work on the io scheduler, UI work on the main thread.
 */
@Module
class RXModule {

    @Provides
    @BackgroundTaskScheduler
    internal fun provideBackgroundTaskScheduler(): Scheduler = Schedulers.io()

    @Provides
    @UiScheduler
    internal fun provideUiScheduler(): Scheduler = AndroidSchedulers.mainThread()
}
