/*
 * Holds GPX metadata as read-only nullable properties copied from a Builder. Callers chain the
 * Builder's setters, each of which stores its argument and returns the same Builder, then call
 * build. Fields that are never set stay null.
 */
package su.selralia.forestplaces.gpx_parser.domain

import org.joda.time.DateTime

/**
 * The constructor is private, so Builder.build is the only way to create an instance; each
 * property takes the builder's value at that moment, and later builder changes do not reach it.
 */
class GpxMetadata private constructor(builder: Builder) {
    val bounds: GpxBounds? = builder.mBounds
    val author: GpxAuthor? = builder.mAuthor
    val copyright: GpxCopyright? = builder.mCopyright
    val link: GpxLink? = builder.mLink
    val keywords: String? = builder.mKeywords
    val extensions: String? = builder.mExtensions
    val name: String? = builder.mName
    val desc: String? = builder.mDesc
    val time: DateTime? = builder.mTime


    class Builder {
        var mName: String? = null
        var mDesc: String? = null
        var mAuthor: GpxAuthor? = null
        var mCopyright: GpxCopyright? = null
        var mLink: GpxLink? = null
        var mTime: DateTime? = null
        var mKeywords: String? = null
        var mBounds: GpxBounds? = null
        /**
         * Unlike the other builder fields, this one can be written from outside only through
         * setExtensions.
         */
        var mExtensions: String? = null
            private set
        fun setName(name: String?): Builder {
            mName = name
            return this
        }

        fun setDesc(desc: String?): Builder {
            mDesc = desc
            return this
        }

        fun setAuthor(author: GpxAuthor?): Builder {
            mAuthor = author
            return this
        }

        fun setCopyright(copyright: GpxCopyright?): Builder {
            mCopyright = copyright
            return this
        }

        fun setLink(link: GpxLink?): Builder {
            mLink = link
            return this
        }

        fun setTime(time: DateTime?): Builder {
            mTime = time
            return this
        }

        fun setKeywords(keywords: String?): Builder {
            mKeywords = keywords
            return this
        }

        fun setBounds(bounds: GpxBounds?): Builder {
            mBounds = bounds
            return this
        }

        fun setExtensions(extensions: String?): Builder {
            mExtensions = extensions
            return this
        }

        /**
         * It can be called repeatedly, and each call returns a new object with the builder's
         * current values.
         */
        fun build(): GpxMetadata {
            return GpxMetadata(this)
        }
    }
}
