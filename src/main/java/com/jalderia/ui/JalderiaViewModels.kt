package com.jalderia.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

/** Obtain a ViewModel, seeding tripId for the detail screen (ignored elsewhere). */
@Composable
inline fun <reified T : ViewModel> jalderiaViewModel(tripId: Long = 0L): T =
    viewModel<T>(
        key = T::class.java.name + ":" + tripId,
        factory = JalderiaViewModelFactory(tripId),
    )
