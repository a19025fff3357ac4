/*
 * Configuration screen for a home-screen widget, where the user picks one of nine image keys for
 * each of four time periods. onCreate reads the widget id from the launching intent and closes at
 * once if there is none. Otherwise initViews binds four spinners to one shared adapter, and
 * loadCurrentConfig reads the stored keys from TestWidgetPreferences and moves each spinner to its
 * key. Spinner listeners copy each choice into the selected* fields, which saveConfig persists
 * along with a fixed 2x2 layout. It then redraws the widget through TestWidgetProvider.onUpdate
 * and returns RESULT_OK. Reset clears the stored keys, reloads the defaults and redraws while the
 * screen stays open.
 */
package com.velvadex.pro.widget.test

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import com.velvadex.pro.R

/**
 * 时间小组件配置页面
 * 允许用户为早晨、下午、晚上、凌晨四个时段选择不同的图片
 */
class TestWidgetConfigureActivity : Activity() {

    /**
     * These values only build the prefix of each log line, and CLASS_NAME is used in log text
     * exactly as written.
     */
    companion object {
        private const val TAG = "[android]"
        private const val MODULE = "widget"
        private const val CLASS_NAME = "TimeWidgetConfigureActivity"
    }

    /**
     * Holds INVALID_APPWIDGET_ID until onCreate reads the intent extra; every preference read and
     * write afterwards uses this id as part of its key.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * These are bound in initViews, which runs only after the id check passes, so the later
     * handlers can rely on them being set.
     */
    private lateinit var spinnerMorning: Spinner
    private lateinit var spinnerAfternoon: Spinner
    private lateinit var spinnerEvening: Spinner
    private lateinit var spinnerNight: Spinner
    private lateinit var btnSave: Button
    private lateinit var btnReset: Button

    // 可选图片列表
    private val imageOptions = listOf(
        Pair("mood1", "心情1"),
        Pair("mood2", "心情2"),
        Pair("mood3", "心情3"),
        Pair("mood4", "心情4"),
        Pair("mood5", "心情5"),
        Pair("mood6", "心情6"),
        Pair("mood7", "心情7"),
        Pair("mood8", "心情8"),
        Pair("mood9", "心情9")
    )

    // 当前选择的图片
    private var selectedMorning = "mood1"
    /**
     * The starting values equal the preference defaults; loadCurrentConfig overwrites them, then
     * the spinner listeners do, and saveConfig writes whatever they hold.
     */
    private var selectedAfternoon = "mood2"
    private var selectedEvening = "mood3"
    private var selectedNight = "mood4"

    /**
     * The canceled result is set first, so that a back press or the invalid-id exit reports
     * cancellation to the widget host; only saveConfig replaces it with RESULT_OK.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置返回结果为取消
        setResult(Activity.RESULT_CANCELED)

        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onCreate] 初始化配置页面")

        setContentView(R.layout.widget_config_activity)

        // 获取小组件 ID
        appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )

        // Without an id the screen closes before any views are bound or preferences touched under
        // an invalid key.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [onCreate] 无效的小组件 ID")
            finish()
            return
        }

        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onCreate] 小组件 ID: $appWidgetId")

        // Order matters: loadCurrentConfig calls setSelection on spinners that initViews must have
        // bound first.
        initViews()
        loadCurrentConfig()
    }

    private fun initViews() {
        spinnerMorning = findViewById(R.id.spinner_morning)
        spinnerAfternoon = findViewById(R.id.spinner_afternoon)
        spinnerEvening = findViewById(R.id.spinner_evening)
        spinnerNight = findViewById(R.id.spinner_night)
        btnSave = findViewById(R.id.btn_save)
        btnReset = findViewById(R.id.btn_reset)

        // 创建适配器
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            imageOptions.map { it.second }
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // All four spinners share one adapter whose labels are the second elements of
        // imageOptions, so a spinner position is also an index into imageOptions.
        spinnerMorning.adapter = adapter
        spinnerAfternoon.adapter = adapter
        spinnerEvening.adapter = adapter
        spinnerNight.adapter = adapter

        // 设置选择监听
        spinnerMorning.onItemSelectedListener = createSpinnerListener { key ->
            selectedMorning = key
        }
        spinnerAfternoon.onItemSelectedListener = createSpinnerListener { key ->
            selectedAfternoon = key
        }
        spinnerEvening.onItemSelectedListener = createSpinnerListener { key ->
            selectedEvening = key
        }
        spinnerNight.onItemSelectedListener = createSpinnerListener { key ->
            selectedNight = key
        }

        btnSave.setOnClickListener { saveConfig() }
        btnReset.setOnClickListener { resetToDefault() }
    }

    /**
     * Wraps a field setter in a listener that turns a position into its key, e.g. position 4 gives
     * "mood5"; onNothingSelected leaves the field unchanged.
     */
    private fun createSpinnerListener(onSelected: (String) -> Unit): AdapterView.OnItemSelectedListener {
        return object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelected(imageOptions[position].first)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Keys never saved for this widget come back as the defaults mood1 to mood4, so a new widget
     * shows those four choices.
     */
    private fun loadCurrentConfig() {
        val prefs = TestWidgetPreferences.getInstance(this)

        selectedMorning = prefs.getMorningImage(appWidgetId)
        selectedAfternoon = prefs.getAfternoonImage(appWidgetId)
        selectedEvening = prefs.getEveningImage(appWidgetId)
        selectedNight = prefs.getNightImage(appWidgetId)

        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [loadCurrentConfig] 加载配置: morning=$selectedMorning, afternoon=$selectedAfternoon, evening=$selectedEvening, night=$selectedNight")

        setSpinnerSelection(spinnerMorning, selectedMorning)
        setSpinnerSelection(spinnerAfternoon, selectedAfternoon)
        setSpinnerSelection(spinnerEvening, selectedEvening)
        setSpinnerSelection(spinnerNight, selectedNight)
    }

    /**
     * A stored key not found in imageOptions gives index -1, and the spinner is then left at its
     * current position instead of failing.
     */
    private fun setSpinnerSelection(spinner: Spinner, key: String) {
        val index = imageOptions.indexOfFirst { it.first == key }
        if (index >= 0) spinner.setSelection(index)
    }

    /**
     * The layout is always saved as 2x2 here. On any exception the result stays canceled and the
     * screen stays open, so the user can try again.
     */
    private fun saveConfig() {
        try {
            val prefs = TestWidgetPreferences.getInstance(this)

            // 保存自定义图片配置
            prefs.saveCustomImages(
                appWidgetId,
                selectedMorning,
                selectedAfternoon,
                selectedEvening,
                selectedNight
            )

            // 保存布局配置（2x2）
            prefs.saveLayout(appWidgetId, TestWidgetPreferences.LAYOUT_2X2)

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [saveConfig] 保存成功: 2x2 布局")

            // 立即更新小组件
            val appWidgetManager = AppWidgetManager.getInstance(this)
            // onUpdate is called directly on a new provider instance, so the widget is redrawn
            // with the new keys before this screen finishes.
            val provider = TestWidgetProvider()
            provider.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))

            // The host expects the widget id in the RESULT_OK data.
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)

            Toast.makeText(this, R.string.widget_config_success, Toast.LENGTH_SHORT).show()
            finish()

        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [saveConfig] 保存失败", e)
            Toast.makeText(this, R.string.widget_config_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the static clearWidgetConfig, which removes every key carrying this widget's prefix,
     * and then reloads so the getters return defaults. The activity result is not changed and the
     * screen stays open.
     */
    private fun resetToDefault() {
        try {
            // 清除自定义配置
            TestWidgetPreferences.clearWidgetConfig(this, appWidgetId)
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [resetToDefault] 重置为默认配置")

            // 立即重新加载默认配置
            loadCurrentConfig()

            // 立即更新小组件显示
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val provider = TestWidgetProvider()
            provider.onUpdate(this, appWidgetManager, intArrayOf(appWidgetId))

            Toast.makeText(this, R.string.widget_config_success, Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [resetToDefault] 重置失败", e)
            Toast.makeText(this, R.string.widget_config_error, Toast.LENGTH_SHORT).show()
        }
    }
}
