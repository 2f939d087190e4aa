/*
 * Declares ClosetViewModel, a ViewModel subclass with no members, so it holds no state.
 */
package com.example.modena.ui.closet

import androidx.lifecycle.ViewModel

class ClosetViewModel : ViewModel()
