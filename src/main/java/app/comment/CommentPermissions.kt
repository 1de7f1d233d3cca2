package app.comment

/** What the signed-in commenter may do with a comment: edit their own, flag someone else's. */
class CommentPermissions(val canEdit: Boolean, val canFlag: Boolean)
