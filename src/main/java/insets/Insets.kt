package insets

/** Window insets builder for API 30 and later. */
class ModernBuilder

/** Window insets builder before API 30. */
class LegacyBuilder
