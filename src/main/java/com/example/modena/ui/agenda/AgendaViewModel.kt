/*
 * Declares AgendaViewModel, a ViewModel subclass with no members, so it holds no state.
 */
package com.example.modena.ui.agenda

import androidx.lifecycle.ViewModel

class AgendaViewModel : ViewModel()
