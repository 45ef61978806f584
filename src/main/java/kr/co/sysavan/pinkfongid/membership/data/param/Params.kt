package kr.co.sysavan.pinkfongid.membership.data.param

/**
 * Base of every params object; each is made by its own Builder.
 */
abstract class Params {
    /**
     * T names the concrete builder, so shared setters can return it and keep chaining.
     */
    abstract class Builder<T : Builder<T>> {
        abstract fun build(): Params
    }
}
