-- An update copy that adds a few items to the builtin window (see README).
-- It replaces the builtin program, so it answers the calls the window makes itself.
local J = _G[-1]

App, Ui, UiContainer, Log, UiWebView = {}, {}, {}, {}, {}
_G[0] = function(target, event, ...)
    local t = _G[target]
    if type(t) == "table" and type(t[event]) == "function" then return t[event](...) end
end

Ui.Color = { { { "#FFECEFF1", "#FF212121" }, { "#FFB0BEC5", "#FF616161" }, { "#FF121212", "#FFFAFAFA" },
               { "#FF1E1E1E", "#FFE0E0E0" }, { "#FF263238", "#FFFFFFFF" } } }
Ui.Radius = { 8 }
Ui.StyleValue = { 3, 4, 5 }
Ui.Style = { 1 * 16777216, 2 * 16777216, 2 * 16777216, 3 * 16777216, 3 * 16777216 }
function Ui.load_ui_nconfig() return { theme_mode = 1 } end
function Ui.load_layouts_dim_cache(key) end
function Ui.save_layouts_dim_cache(key, cache) end

local items = {}
for i = 1, 3 do
    items[i] = { _instance_id = i, _layout_type = 1, _present_flags = 3,
                 _text_top = "Item " .. i, _text_bottom = "added by the program" }
end

function Ui.on_create(intent)
    J("JUi", "JUiContainer", "create", 1, { layout = 4 })
    J("JUi", "JUiContainer", "header_add", 1, { _instance_id = 0, _layout_type = 1, _present_flags = 1, _text_top = "Example" })
    J("JUi", "JUiContainer", "body_add", 1)
end

local sent = false
function UiContainer.on_next(id, direction)
    if sent or direction ~= 1 then return {}, -1, -1, 0 end
    sent = true
    return { _items = items }, 1, #items, -1
end
