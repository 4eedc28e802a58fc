/*
 * Hosts the vocabulary screen: the activity draws edge to edge and passes a VocabViewModel and a
 * close callback to the HotWordsRoot composable.
 */
package com.vellerio.wordbuddy

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellerio.wordbuddy.ui.HotWordsRoot
import com.vellerio.wordbuddy.ui.VocabViewModel

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // viewModel() returns the activity-scoped instance, so the model outlives
            // recomposition and configuration changes instead of being recreated.
            val model: VocabViewModel = viewModel()
            HotWordsRoot(model, Modifier.fillMaxSize(), onClose = { finish() })
        }
    }
}
