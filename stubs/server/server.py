#!/usr/bin/env python3
"""Stand-in for the app's own web server (not to be had): computes every answer of its API from
data.json and from what the app sends (comments, favourites), which it keeps in memory until it
stops. Listens on 127.0.0.1:80; runs and tests point the app's hosts at it with stubs/hosts."""
import json
import os
import random
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
PAGE = 5
RECIPES = {r['id']: r for r in DATA['recipes']}
TAGS = {t['id']: t for group in DATA['groups'] for t in group[1]}
COMMENTS = list(DATA['comments'])
FAVORITES = {}  # recipe id -> user ids that posted it


def card(recipe):
    return {'id': recipe['id'], 'name': recipe['name'], 'description': recipe['description'],
            'image': recipe['image'], 'tags': [TAGS[t] for t in recipe['tags']]}


def popularity(recipe):
    return recipe['favorites'] + len(FAVORITES.get(recipe['id'], ()))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer({})

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        self.answer(parse_qs(self.rfile.read(length).decode('utf-8')))

    def answer(self, form):
        url = urlsplit(self.path)
        for prefix in ('/images/', '/BestCook/images/', '/BestCook/files/'):
            if url.path.startswith(prefix):
                return self.send_file(os.path.join(HERE, prefix.split('/')[-2], os.path.basename(url.path)))
        if url.path.rstrip('/') != '/BestCook':
            return self.send(404, 'text/plain', b'not found')
        query = parse_qs(url.query)
        arg = lambda name, default=None: (query.get(name) or form.get(name) or [default])[0]
        handler = getattr(self, 'api_' + (arg('do') or ''), None)
        result = handler(arg, query, form) if handler else {'error': 'unknown request'}
        self.send(200, 'application/json; charset=utf-8', json.dumps(result, ensure_ascii=False).encode('utf-8'))

    def base(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1')

    def api_Start(self, arg, query, form):
        update = DATA['self_update']
        return {'groups': DATA['groups'], 'news': DATA['news'], 'self_update_enabled': update['enabled'],
                'build_code': update['build_code'], 'self_update_message': update['message'],
                'update_url': self.base() + '/BestCook/files/' + update['file']}

    def api_Categories(self, arg, query, form):
        response = []
        for tag in DATA['categories']:
            response.append({'id': tag, 'name': TAGS[tag]['name']})
            response += [{'id': r['id'], 'name': r['name'], 'image': r['image']}
                         for r in DATA['recipes'] if tag in r['tags']]
        return {'response': response}

    def api_Recipes(self, arg, query, form):
        search = (arg('search') or '').lower()
        tags = [int(t) for t in query.get('tag[]', [])]
        found = [r for r in DATA['recipes']
                 if search in r['name'].lower() and all(t in r['tags'] for t in tags)]
        return self.page(found, arg)

    def api_Popular(self, arg, query, form):
        return self.page(sorted(DATA['recipes'], key=lambda r: (-popularity(r), r['id'])), arg)

    def api_RandomRecipes(self, arg, query, form):
        return {'recipes': [card(r) for r in random.sample(DATA['recipes'], 4)]}

    def page(self, recipes, arg):
        offset = int(arg('offset', '0'))
        return {'recipes': [card(r) for r in recipes[offset * PAGE:(offset + 1) * PAGE]]}

    def api_getRecipeAbout(self, arg, query, form):
        recipe = RECIPES.get(int(arg('recipeId', '0')))
        if recipe is None:
            return {'error': 'recipe not found'}
        comments = [{'user_id': c['user_id'], 'date_insert': c['date_insert'], 'message': c['message']}
                    for c in COMMENTS if c['recipe_id'] == recipe['id']]
        users = {'U%s' % c['user_id']: self.user(c['user_id']) for c in comments}
        return {'id': recipe['id'], 'name': recipe['name'], 'image': recipe['image'],
                'description': recipe['description'], 'ingredients': recipe['ingredients'],
                'yield': recipe['yield'], 'cooking': recipe['cooking'], 'comments': comments, 'users': users}

    def user(self, user_id):
        known = DATA['users'].get(str(user_id))
        photo = known['photo'] if known else 'avatar%d.png' % (int(user_id) % 2 + 1)
        return {'name': known['name'] if known else 'Пользователь %s' % user_id,
                'photo': self.base() + '/images/' + photo}

    def api_VKPost(self, arg, query, form):
        message = (form.get('message') or [''])[0].strip()
        recipe_id = int(arg('recipe_id', '0'))
        if not message or not arg('user_id') or recipe_id not in RECIPES:
            return {'response': False}
        COMMENTS.append({'recipe_id': recipe_id, 'user_id': arg('user_id'), 'message': message,
                         'date_insert': time.strftime('%Y-%m-%d %H:%M:%S')})
        return {'response': True}

    def api_Favorites(self, arg, query, form):
        recipe_id = int(arg('recipe_id', '0'))
        if not arg('user_id') or recipe_id not in RECIPES:
            return {'response': False}
        FAVORITES.setdefault(recipe_id, set()).add(arg('user_id'))
        return {'response': True}

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.send(404, 'text/plain', b'not found')
        kind = 'image/png' if path.endswith('.png') else 'application/vnd.android.package-archive'
        self.send(200, kind, open(path, 'rb').read())

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
