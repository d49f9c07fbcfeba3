/*
 * Two kinds of slide: one that shows and one that hides.
 */
package com.daldetor.mockup

enum class SlideType { SHOW, HIDE }
