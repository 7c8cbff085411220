/*
 * Runs app-wide startup in onCreate in a fixed order: it attaches the application context, sets
 * screen scaling and logging, records the process name, registers activity tracking, the
 * image-loading SDK, routes and the X5 core, then configures the image cache on a background
 * coroutine. Attaching the context comes first because the cache setup reads it through
 * AppContext.get(). The shared companion scope runs that work, and onTerminate cancels it.
 */
package com.evmedex.finance.view

import androidx.lifecycle.Lifecycle
import androidx.multidex.MultiDexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import lib.core.LogSettings
import app.lifecycle.LifecycleHub
import app.image.CacheStrategy
import app.image.DefaultFetcher
import app.image.SourceType
import app.image.ImageLoaderHolder
import app.config.RouteRegistry
import app.helper.X5Helper
import app.log.Logger
import app.context.AppContext
import app.context.BuildFlags
import lib.core.util.ProcessConfig
import lib.core.util.ScreenAdapter
import java.io.File

/**
 * 应用程序入口，负责组件初始化。
 */
class App : MultiDexApplication() {

  override fun onCreate() {
    super.onCreate()

    AppContext.attach(applicationContext)

    ScreenAdapter.apply {
      setDesignSize(375f, 1128f)
      setDensity(density)
      apply()
    }

    initLogSwitch()
    ProcessConfig.setProcessName(this.packageName)
    initAppSettings()
    trackResumedActivities()
    initSdkLibrary()
    RouteRegistry.registerRoutes()
    X5Helper.initX5Core(this)

    // 在后台协程中初始化图片缓存。
    appScope.launch(Dispatchers.Default) { initImageCache() }
  }

  override fun onTerminate() {
    super.onTerminate()
    // appJob is a SupervisorJob, so one failed child does not cancel the others. Cancelling its
    // children here stops every coroutine started from appScope, including a cache setup still
    // running; the scope itself stays usable for a later App in the same process (Robolectric).
    appJob.cancelChildren()
  }

  /** 初始化应用配置 */
  fun initAppSettings() {
    LogSettings.apply {
      isDebug = Logger.isDebuggable
      isIncludeThreadInfo = false
      install()
    }
  }

  /** 缓存图片 */
  private fun initImageCache() {
    ImageLoaderHolder.edit {
      // When externalCacheDir returns null, File(null, "images") resolves to the relative path
      // "images".
      setDiskCacheDirectory(File(AppContext.get().externalCacheDir, "images"))
      // 20 * 1024 * 1024 = 20,971,520 bytes (20 MiB); the L suffix makes the product a Long.
      setDiskCacheSize(20 * 1024 * 1024L)
      putRequest(SourceType.KIND_6) { DefaultFetcher() }
      putMemoryCacheStrategy(SourceType.KIND_6, CacheStrategy.defaultMemoryStrategy)
    }
  }

  /** 跟踪当前处于 resumed 状态的 Activity */
  fun trackResumedActivities() {
    LifecycleHub.apply {
      register(this@App)
      setEnabled(BuildFlags.isDebuggable)
    }
    // Entries are keyed by class name, so two resumed instances of one Activity class share a
    // single entry, and an ON_STOP from either removes it. Only the listener closure holds this
    // set.
    val resumedActivities = mutableSetOf<String>()
    LifecycleHub.addActivityListener { activity, event ->
      val trackName = activity.javaClass.name
      if (event == Lifecycle.Event.ON_STOP) {
        resumedActivities.remove(trackName)
      }
      if (event == Lifecycle.Event.ON_RESUME && !resumedActivities.contains(trackName)) {
        resumedActivities.add(trackName)
      }
    }
  }

  /** 日志开关初始化 */
  fun initLogSwitch() {
    Logger.defaultDepth = 0
    Logger.isLogSwitch = false
  }

  /** SDK 初始化 */
  fun initSdkLibrary() {
    ImageLoaderHolder.instance.init()
  }

  /**
   * Both values are lazy, so the first access of appScope creates appJob;
   * launch(Dispatchers.Default) in onCreate overrides the scope's Main dispatcher.
   */
  companion object {
    /** 应用级 Job，在终止时取消 */
    val appJob: Job by lazy { SupervisorJob() }
    /** 应用级协程作用域 */
    val appScope: CoroutineScope by lazy { CoroutineScope(appJob + Dispatchers.Main) }
  }
}
